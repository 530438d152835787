/* Stand-in for JSR 211 (Content Handler API), which no registry serves: only what the browser calls. */
package javax.microedition.content;

public class Invocation {
    public static final int ACTIVE = 2;
    public static final int CANCELLED = 6;
    public static final int INITIATED = 8;

    private final String url;
    private int status = ACTIVE;

    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }
}
