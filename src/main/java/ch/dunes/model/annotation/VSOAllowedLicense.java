package ch.dunes.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * VSOAllowedLicense shows if a method call is allowed for a particular VSO
 * license. A VSO license can be one of server, Player, Repository. By default
 * all methods of all vso server licenses are allowed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface VSOAllowedLicense {

	/**
	 * The server types the mehtod is alloed for. The server types have the
	 * values Server, Player and Repository.
	 * 
	 */
	public VSOServerType[] value() default { VSOServerType.SERVER, VSOServerType.PLAYER, VSOServerType.REPOSITORY };

}
