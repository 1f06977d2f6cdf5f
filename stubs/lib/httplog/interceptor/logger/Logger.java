// Stand-in for the HTTP log library's logger interface; no registry serves it.
package lib.httplog.interceptor.logger;

public interface Logger {
    void log(String message);
}
