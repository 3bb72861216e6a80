/*
 * Runtime class annotation marking a handler type; HttpHandlerService reads basePath and prefixes
 * it to each method path.
 */
package gamebase.net.http.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HttpHandler {
    String basePath() default "";

    String desc() default "";
}
