// Stand-in for the commands library (not the real one): marks a handler; a dotted name is a command
// and its sub-command.
package commonlib.com.minnymin.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
    String name();

    String permission() default "";
}
