/* Stand-in for JSR 211 (Content Handler API), which no registry serves: only what the browser calls. */
package javax.microedition.content;

public interface ContentHandler {
}
