package ch.dunes.vso.license.mbean.warden;

/**
 * Interface for the license warden.
 * 
 */
public interface ILicenseWarden {
}
