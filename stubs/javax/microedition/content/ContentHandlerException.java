/* Stand-in for JSR 211 (Content Handler API), which no registry serves: only what the browser calls. */
package javax.microedition.content;

public class ContentHandlerException extends java.io.IOException {
    public ContentHandlerException(String reason) {
        super(reason);
    }
}
