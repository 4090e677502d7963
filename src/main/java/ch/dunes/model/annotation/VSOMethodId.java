package ch.dunes.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Identifies a remote factory method by a stable key, as used by license checks
 * (IVSOFactory.checkIfMethodAllowed).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface VSOMethodId {

	public String value();
}
