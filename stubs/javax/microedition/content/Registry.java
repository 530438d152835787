/*
 * Stand-in for JSR 211 (Content Handler API), which no registry serves: only what the browser calls.
 * It records the registered handler, hands its server the listener and delivers invocations to it.
 * The host's part: invoke(url) queues a URL for the handler, as another application would; the system
 * property "content.url" is delivered that way once the listener is set ("content.delay" ms later).
 */
package javax.microedition.content;

import java.util.Vector;

public class Registry {
    private static final Registry registry = new Registry();
    private static Server server;

    public static Registry getRegistry(String classname) {
        return registry;
    }

    /** The handler registered with the ID (the browser asks for an exact match only). */
    public ContentHandler forID(String id, boolean exact) {
        return server != null && server.id.equals(id) ? server : null;
    }

    public ContentHandlerServer register(String classname, String[] types, String[] suffixes, String[] actions,
            ActionNameMap[] actionnames, String id, String[] accessAllowed) throws ClassNotFoundException, ContentHandlerException {
        Class.forName(classname);
        server = new Server(classname, id);
        return server;
    }

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        if (server == null || !server.classname.equals(classname))
            throw new ContentHandlerException("no handler registered for " + classname);
        return server;
    }

    /** Hands a URL to the registered handler, as another application would; returns the invocation. */
    public static Invocation invoke(String url) {
        Invocation invocation = new Invocation(url);
        server.requests.addElement(invocation);
        server.notifyListener();
        return invocation;
    }

    private static final class Server implements ContentHandlerServer {
        final String classname;
        final String id;
        final Vector requests = new Vector();
        private RequestListener listener;

        Server(String classname, String id) {
            this.classname = classname;
            this.id = id;
        }

        public synchronized Invocation getRequest(boolean wait) {
            if (requests.isEmpty())
                return null;
            Invocation invocation = (Invocation) requests.firstElement();
            requests.removeElementAt(0);
            return invocation;
        }

        /** The handler ends a request as OK (5), CANCELLED or INITIATED; any other status is refused. */
        public boolean finish(Invocation invocation, int status) {
            if (status != 5 && status != Invocation.CANCELLED && status != Invocation.INITIATED)
                throw new IllegalArgumentException("status " + status);
            invocation.setStatus(status);
            return false;
        }

        public void setListener(RequestListener listener) {
            this.listener = listener;
            final String url = System.getProperty("content.url");
            if (listener != null && url != null) {
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(Long.parseLong(System.getProperty("content.delay", "0")));
                        } catch (Exception e) {
                        }
                        invoke(url);
                    }
                }.start();
            }
        }

        void notifyListener() {
            if (listener != null)
                listener.invocationRequestNotify(this);
        }
    }
}
