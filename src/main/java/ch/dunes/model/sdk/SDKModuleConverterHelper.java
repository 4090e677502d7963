/*
 * Keeps the shared TypeConverter in step with the types that modules declare. defineCustomTypes
 * fetches every ModuleInfo from a factory client and passes each module's declared types to
 * defineSDKTypes. For each non-hidden type, defineSDKTypes registers SDKTypeConvertor_remote as
 * the converter and FinderResult for its qualifiers; undefineSDKTypes removes both registrations
 * by type name. Failures are printed and swallowed, so no exception reaches the caller, and the
 * types processed before a failure stay registered.
 */
package ch.dunes.model.sdk;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

import org.jboss.logging.Logger;

/**
 * A helper class that registers the SDK module types to the type converter
 */
public class SDKModuleConverterHelper {

    private static Logger s_log = Logger.getLogger(SDKModuleConverterHelper.class);

    /**
     * Define all predefined custom types in the converter. All types that are
     * defined in all modules that are available via the factory given as
     * parameter.
     *
     * @param factory
     */
    public static void defineCustomTypes(IVSOFactoryClient factory) {
        // A remote or server error ends the whole loop, so modules after the failing call are
        // never registered.
        try {
            ModuleInfo[] moduleInfos = factory.getAllModuleInfo();
            if (moduleInfos != null) {
                for (int i = 0; i < moduleInfos.length; i++) {
                    defineSDKTypes(moduleInfos[i].getDeclaredSDKTypes());
                }
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        } catch (DunesServerException re) {
            re.printStackTrace();
        }
    }

    /**
     * Synchronize the given sdk types with the type convertor, adding/updating
     * the entries
     *
     * @param sdkTypes
     */
    public static void defineSDKTypes(SDKTypeDescription[] sdkTypes) {
        if (sdkTypes != null) {
            for (int j = 0; j < sdkTypes.length; j++) {
                SDKTypeDescription td = sdkTypes[j];
                // Elements must be non-null, since isHidden is called on each one; hidden types
                // are left out of the converter.
                if (!td.isHidden()) {
                    s_log.info("Register custom type : " + td.getType());
                    try {
                        // If registerConvertor throws IllegalArgumentException,
                        // registerSDKQualifiers is skipped for that type and the loop moves on to
                        // the next one.
                        TypeConverter.getSharedConverter().registerConvertor(td.getType(), SDKTypeConvertor_remote.class);
                        TypeConverter.getSharedConverter().registerSDKQualifiers(td, FinderResult.class);
                    } catch (IllegalArgumentException re) {
                        re.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Unregister all the given types from the TypeConvertor
     *
     * @param types
     */
    public static void undefineSDKTypes(String[] types) {
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                String s = types[i];
                s_log.info("Unregister custom type : " + s);
                try {
                    // Removes both the converter and the type mapping, mirroring the two
                    // registrations in defineSDKTypes.
                    TypeConverter.getSharedConverter().unregisterConvertor(s);
                    TypeConverter.getSharedConverter().unregisterTypeMapping(s);
                } catch (IllegalArgumentException re) {
                    re.printStackTrace();
                }
            }
        }
    }
}
