/*
 * Declares the operations for reading, creating, updating and deleting configuration elements,
 * their separately passed content and the categories that group them. Every method declares
 * RemoteException as well as DunesServerException, so callers must handle both transport failures
 * and server-side errors. Each method carries a VSOMethodId whose string equals the method's own
 * name, plus an argument-free VSOAllowedLicense. Element content travels as its own
 * ConfigurationElementContent argument in the insert-new, import and update-with-content calls,
 * while the element-only calls take just the ConfigurationElement.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.List;

public interface IConfigurationElementFactory {
    /**
     * Looks up by a plain string identifier, unlike the other element lookups here, which take a
     * ConfigurationElement or a category.
     */
    @VSOMethodId("getConfigurationElementForId")
    @VSOAllowedLicense
    public ConfigurationElement getConfigurationElementForId(String configId)
            throws RemoteException, DunesServerException;

    /**
     * Returns a ConfigurationElement rather than void, unlike the update and delete calls, so the
     * caller gets an element back from the insert.
     */
    @VSOMethodId("insertConfigurationElement")
    @VSOAllowedLicense
    public ConfigurationElement insertConfigurationElement(
            ConfigurationElement configElement) throws RemoteException,
            DunesServerException;

    /**
     * Receives only the element; updateConfigurationElementWithContent is the variant that also
     * receives a ConfigurationElementContent.
     */
    @VSOMethodId("updateConfigurationElementOnly")
    @VSOAllowedLicense
    public void updateConfigurationElementOnly(
            ConfigurationElement configElement) throws RemoteException,
            DunesServerException;

    @VSOMethodId("deleteConfigurationElement")
    @VSOAllowedLicense
    public void deleteConfigurationElement(ConfigurationElement configElement)
            throws RemoteException, DunesServerException;

    /**
     * Takes the element, its content and a VersionHistory in one call; importConfigurationElement
     * below takes the same three plus a ContentSignature.
     */
    @VSOMethodId("insertNewConfigurationElement")
    @VSOAllowedLicense
    public ConfigurationElement insertNewConfigurationElement(
            ConfigurationElement configElement,
            ConfigurationElementContent configElementContent,
            VersionHistory versionHistory) throws RemoteException,
            DunesServerException;

    /**
     * Lists the elements of one category, with the same argument shape as
     * getConfigurationElementCategorys, which lists categories instead.
     */
    @VSOMethodId("getConfigurationElements")
    @VSOAllowedLicense
    public List<ConfigurationElement> getConfigurationElements(
            ConfigurationElementCategory category) throws RemoteException,
            DunesServerException;

    @VSOMethodId("importConfigurationElement")
    @VSOAllowedLicense
    public ConfigurationElement importConfigurationElement(
            ConfigurationElement configElement,
            ConfigurationElementContent configElementContent,
            VersionHistory versionHistory, ContentSignature contentSignature)
            throws RemoteException, DunesServerException;

    /**
     * Content is fetched apart from the element, just as the insert and update calls pass it as a
     * separate argument.
     */
    @VSOMethodId("getConfigurationElementContent")
    @VSOAllowedLicense
    public ConfigurationElementContent getConfigurationElementContent(
            ConfigurationElement configElement) throws RemoteException,
            DunesServerException;

    @VSOMethodId("updateConfigurationElementWithContent")
    @VSOAllowedLicense
    public void updateConfigurationElementWithContent(
            ConfigurationElement configElement,
            ConfigurationElementContent configElementContent)
            throws RemoteException, DunesServerException;

    /**
     * Category operations mirror the element ones: insert returns a category, while update and
     * delete return nothing.
     */
    @VSOMethodId("insertConfigurationElementCategory")
    @VSOAllowedLicense
    public ConfigurationElementCategory insertConfigurationElementCategory(
            ConfigurationElementCategory category) throws RemoteException,
            DunesServerException;

    @VSOMethodId("updateConfigurationElementCategory")
    @VSOAllowedLicense
    public void updateConfigurationElementCategory(
            ConfigurationElementCategory category) throws RemoteException,
            DunesServerException;

    @VSOMethodId("deleteConfigurationElementCategory")
    @VSOAllowedLicense
    public void deleteConfigurationElementCategory(
            ConfigurationElementCategory category) throws RemoteException,
            DunesServerException;

    /**
     * Takes no argument. From these roots, getConfigurationElementCategorys can step down a level
     * and getParentConfigurationElementCategory can step back up.
     */
    @VSOMethodId("getRootConfigurationElementCategorys")
    @VSOAllowedLicense
    public List<ConfigurationElementCategory> getRootConfigurationElementCategorys()
            throws RemoteException, DunesServerException;

    /**
     * Maps an element to its category; getParentConfigurationElementCategory does the same for a
     * category.
     */
    @VSOMethodId("getConfigurationElementCategory")
    @VSOAllowedLicense
    public ConfigurationElementCategory getConfigurationElementCategory(
            ConfigurationElement configElement) throws RemoteException,
            DunesServerException;

    @VSOMethodId("getParentConfigurationElementCategory")
    @VSOAllowedLicense
    public ConfigurationElementCategory getParentConfigurationElementCategory(
            ConfigurationElementCategory category) throws RemoteException,
            DunesServerException;

    @VSOMethodId("getConfigurationElementCategorys")
    @VSOAllowedLicense
    public List<ConfigurationElementCategory> getConfigurationElementCategorys(
            ConfigurationElementCategory category) throws RemoteException,
            DunesServerException;

    /**
     * Returns a long count rather than a list of children.
     */
    @VSOMethodId("getChildsCountForConfigurationElementCategory")
    @VSOAllowedLicense
    public long getChildsCountForConfigurationElementCategory(
            ConfigurationElementCategory category) throws RemoteException,
            DunesServerException;

}
