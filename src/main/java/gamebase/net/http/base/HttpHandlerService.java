/*
 * Builds a path-to-endpoint table. It scans the given packages for classes marked HttpHandler,
 * creates one instance of each through its no-argument constructor, and registers each of its
 * HttpInterface methods under basePath plus path. init must run before getHttpInterfaceConfig,
 * which is a plain map lookup that returns null for an unknown path.
 */
package gamebase.net.http.base;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.ReflectionUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHandlerService {

    private static Logger logger = LoggerFactory.getLogger(HttpHandlerService.class);

    private Map<String, HttpInterfaceConfig> handlers = new HashMap<String, HttpInterfaceConfig>();

    public void init(String... packageName) {
        try {
            Reflections reflections = new Reflections(packageName);
            Set<Class<?>> classSet = reflections.getTypesAnnotatedWith(HttpHandler.class);
            for (Class<?> clz : classSet) {
                HttpHandler anno = clz.getAnnotation(HttpHandler.class);
                String basePath = anno.basePath();
                IHttpHandler handler;
                try {
                    // A class that cannot be instantiated, or is not an IHttpHandler, is logged
                    // and skipped, and none of its methods are registered.
                    handler = (IHttpHandler) clz.newInstance();
                } catch (Exception e) {
                    logger.error("handler newInstance error:" + clz, e);
                    continue;
                }
                Set<Method> methods = ReflectionUtils.getAllMethods(clz, ReflectionUtils.withAnnotation(HttpInterface.class));
                for (Method method : methods) {
                    HttpInterface methodAnnotation = method.getAnnotation(HttpInterface.class);
                    // Paths are joined without a separator: "/user" and "/login" give
                    // "/user/login", while "/user" and "login" give "/userlogin".
                    String realPath = basePath + methodAnnotation.path();
                    HttpInterfaceConfig httpInterfaceConfig = new HttpInterfaceConfig(handler, method, methodAnnotation.httpMethod(),
                            methodAnnotation.securityType());
                    // The first registration of a path wins, and a later duplicate is logged and
                    // dropped; which one comes first follows the scan's set iteration order.
                    if (handlers.containsKey(realPath)) {
                        logger.error("path has contains:{}", realPath);
                        continue;
                    }
                    handlers.put(realPath, httpInterfaceConfig);
                }
            }
        } catch (Exception e) {
            // Any other failure ends the scan, and entries added before it stay registered.
            logger.error("addHandlersByPackage errro:", e);
        }
    }

    public HttpInterfaceConfig getHttpInterfaceConfig(String path) {
        return handlers.get(path);
    }

}
