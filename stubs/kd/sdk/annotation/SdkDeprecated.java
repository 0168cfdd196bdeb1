// Stand-in for the platform's SDK annotation: not the platform itself; see README, "Stand-ins".
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
    String reason() default "";

    String since() default "";
}
