/*
 * Runtime method annotation describing one endpoint: its path, the HTTP method it expects (POST
 * unless set), a security type byte and a description, all read by HttpHandlerService.
 */
package gamebase.net.http.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HttpInterface {

    // http请求方法,默认为POST
    public HttpMethodEnum httpMethod() default HttpMethodEnum.POST;

    // 接口路径，与处理器的basePath拼接后直接作为查找键
    String path();

    // 安全类型
    byte securityType() default 0;

    // 描述
    String desc() default "";
}
