// Stand-in for the HTTP log library's interceptor; no registry serves it. Hands on to okhttp's
// logging-interceptor, writing each line to the given Logger.
package lib.httplog.interceptor;

import java.io.IOException;

import lib.httplog.interceptor.logger.Logger;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class LoggingInterceptor implements Interceptor {
    private final HttpLoggingInterceptor delegate;

    public LoggingInterceptor(Logger logger) {
        delegate = new HttpLoggingInterceptor(logger::log);
        delegate.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return delegate.intercept(chain);
    }
}
