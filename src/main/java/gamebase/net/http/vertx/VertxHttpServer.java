/*
 * Builds a Vert.x HTTP or HTTPS server whose routes come from a classpath scan. start picks plain
 * or TLS from HttpConfig, loading the keystore from a file path or the classpath. It then collects
 * every @HttpHandler class in the given packages, creates one instance per class and maps each
 * @HttpInterface method to a blocking route at basePath plus path. Requests go through BodyHandler
 * first, then run the matched method on a worker thread with the RoutingContext as its only
 * argument.
 */
package gamebase.net.http.vertx;

import com.google.common.io.Resources;

import gamebase.net.base.config.NetConfig;
import gamebase.net.http.base.HttpConfig;
import gamebase.net.http.base.HttpHandler;
import gamebase.net.http.base.HttpInterface;
import gamebase.net.http.base.HttpMethodEnum;
import gamebase.net.http.base.IHttpHandler;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.net.JksOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.ReflectionUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VertxHttpServer {

    private static Logger logger = LoggerFactory.getLogger(VertxHttpServer.class);
    private Vertx vertx;
    /**
     * The defaults are read from NetConfig's static fields when the object is built, so changes to
     * those fields must come before construction.
     */
    private HttpConfig httpConfig = HttpConfig.newConfig().useHttps(NetConfig.DEFAULT_VERTX_USE_HTTPS).httpsCertPath(NetConfig.DEFAULT_VERTX_HTTPS_CERT_PATH).httpsCertPassword(NetConfig.DEFAULT_VERTX_HTTPS_CERT_PASSWORD);

    public VertxHttpServer() {
        this.vertx = Vertx.vertx();
    }

    public VertxHttpServer(VertxOptions options) {
        this.vertx = Vertx.vertx(options);
    }

    /**
     * Replaces the whole config and must be called before start to take effect.
     */
    public void init(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
    }

    /**
     * Binds on every interface.
     */
    public boolean start(int port, String... packageNames) {
        return this.start("0.0.0.0", port, packageNames);
    }

    /**
     * False when the keystore, a handler class or the routes fail to load; listen itself is
     * asynchronous.
     */
    public boolean start(String host, int port, String... packageNames) {
        try {
            // Create an HTTP server
            HttpServer server;
            if (!httpConfig.isUseHttps()) {
                server = vertx.createHttpServer();
            } else {
                // The password applies whether the keystore comes from a path or from the
                // classpath.
                JksOptions option = new JksOptions().setPassword(httpConfig.getHttpsCertPassword());
                if (StringUtils.isEmpty(httpConfig.getHttpsCertPath())) {
                    // With no path configured, "https.jks" is read whole from the classpath; a
                    // missing resource throws.
                    option.setValue(Buffer.buffer(Resources.toByteArray(Resources.getResource(VertxHttpServer.class, "/https.jks"))));
                } else {
                    option.setPath(httpConfig.getHttpsCertPath());
                }
                server = vertx.createHttpServer(new HttpServerOptions().setSsl(true).setKeyStoreOptions(option));
            }
            // Create a Router
            Router router = Router.router(vertx);
            // The set merges results, so a class found through overlapping packages gets one
            // instance and one set of routes.
            Set<Class<?>> classSet = new HashSet<>();
            for (String packageName : packageNames) {
                Reflections reflections = new Reflections(packageName);
                classSet.addAll(reflections.getTypesAnnotatedWith(HttpHandler.class));
            }
            // Registered before the handler routes, so request bodies are read before any handler
            // method runs.
            router.route().handler(BodyHandler.create());
            for (Class<?> clz : classSet) {
                HttpHandler anno = clz.getAnnotation(HttpHandler.class);
                String basePath = anno.basePath();
                // Needs an accessible no-arg constructor. The single instance is shared by all of
                // its routes, and with unordered blocking handlers it can be used by several
                // worker threads at once.
                IHttpHandler handler = (IHttpHandler) clz.newInstance();
                // Inherited annotated methods are included.
                Set<Method> methods = ReflectionUtils.getAllMethods(clz, ReflectionUtils.withAnnotation(HttpInterface.class));
                for (Method method : methods) {
                    HttpInterface methodAnnotation = method.getAnnotation(HttpInterface.class);
                    // Plain concatenation, for example "/test" and "/test1" give "/test/test1".
                    String realPath = basePath + methodAnnotation.path();
                    HttpMethod methodType = this.getHttpMethod(methodAnnotation.httpMethod());
                    // Invoke the handler method in a worker thread, unordered
                    router.route(methodType, realPath).blockingHandler(routingContext -> {
                        try {
                            // A method whose parameters don't match a single RoutingContext fails
                            // here at request time and is answered with the "error" body.
                            method.invoke(handler, routingContext);
                        } catch (Exception e) {
                            logger.error("invoke error:", e);
                            routingContext.response().end("error");
                        }
                    }, false);
                }
            }
            // Pass the router's "accept" method to the request handler.
            server.requestHandler(router::accept)
                    .listen(port, host); // Listening on port
            return true;
        } catch (Exception e) {
            logger.error("init error:", e);
            return false;
        }
    }

    private HttpMethod getHttpMethod(HttpMethodEnum method) {
        // GET maps to GET, and every other value maps to POST.
        switch (method) {
            case GET:
                return HttpMethod.GET;
            case POST:
                return HttpMethod.POST;
            default:
                return HttpMethod.POST;
        }
    }

    public Vertx getVertx() {
        return vertx;
    }

    public static void main(String[] args) {
        // Set before construction so the field initializer picks up HTTPS. Scanning this package
        // registers TestVertxHttpHandler on port 8080.
        NetConfig.DEFAULT_VERTX_USE_HTTPS = true;
        VertxHttpServer server = new VertxHttpServer();
        server.start(8080, "gamebase.net.http.vertx");
    }

}
