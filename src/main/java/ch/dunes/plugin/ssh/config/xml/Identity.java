package ch.dunes.plugin.ssh.config.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Identity complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Identity", propOrder = {"standard", "certificate"})
public class Identity {

    // propOrder writes standard before certificate. Both may be set at once, and neither is
    // required by this class.
    protected Identity.Standard standard;
    // Ignored by ConnectionHelper.getId. A connection that has only a certificate identity is
    // identified as "host:port".
    protected Identity.Certificate certificate;

    /**
     * Gets the value of the standard property.
     *
     * @return possible object is {@link Identity.Standard }
     */
    public Identity.Standard getStandard() {
        return standard;
    }

    /**
     * Sets the value of the standard property.
     *
     * @param value allowed object is {@link Identity.Standard }
     */
    public void setStandard(Identity.Standard value) {
        this.standard = value;
    }

    /**
     * Gets the value of the certificate property.
     *
     * @return possible object is {@link Identity.Certificate }
     */
    public Identity.Certificate getCertificate() {
        return certificate;
    }

    /**
     * Sets the value of the certificate property.
     *
     * @param value allowed object is {@link Identity.Certificate }
     */
    public void setCertificate(Identity.Certificate value) {
        this.certificate = value;
    }

    /**
     * <p>Java class for anonymous complex type.</p>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class Certificate {

        // Maps the "certificate-path" element. With propOrder empty, the three children may appear
        // in any order.
        @XmlElement(name = "certificate-path")
        protected String certificatePath;
        @XmlElement(name = "user-name")
        protected String userName;
        // Held as plain text in memory and written back out as plain text when this object is
        // marshalled.
        protected String passphrase;

        /**
         * Gets the value of the certificatePath property.
         *
         * @return possible object is {@link String }
         */
        public String getCertificatePath() {
            return certificatePath;
        }

        /**
         * Sets the value of the certificatePath property.
         *
         * @param value allowed object is {@link String }
         */
        public void setCertificatePath(String value) {
            this.certificatePath = value;
        }

        /**
         * Gets the value of the userName property.
         *
         * @return possible object is {@link String }
         */
        public String getUserName() {
            return userName;
        }

        /**
         * Sets the value of the userName property.
         *
         * @param value allowed object is {@link String }
         */
        public void setUserName(String value) {
            this.userName = value;
        }

        /**
         * Gets the value of the passphrase property.
         *
         * @return possible object is {@link String }
         */
        public String getPassphrase() {
            return passphrase;
        }

        /**
         * Sets the value of the passphrase property.
         *
         * @param value allowed object is {@link String }
         */
        public void setPassphrase(String value) {
            this.passphrase = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.</p>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {})
    public static class Standard {

        // Maps "user-name". This value becomes the "user@" prefix of the connection id, so editing
        // it changes which id the connection answers to.
        @XmlElement(name = "user-name")
        protected String userName;
        // Held as plain text in memory and written back out as plain text when this object is
        // marshalled.
        protected String password;

        /**
         * Gets the value of the userName property.
         *
         * @return possible object is {@link String }
         */
        public String getUserName() {
            return userName;
        }

        /**
         * Sets the value of the userName property.
         *
         * @param value allowed object is {@link String }
         */
        public void setUserName(String value) {
            this.userName = value;
        }

        /**
         * Gets the value of the password property.
         *
         * @return possible object is {@link String }
         */
        public String getPassword() {
            return password;
        }

        /**
         * Sets the value of the password property.
         *
         * @param value allowed object is {@link String }
         */
        public void setPassword(String value) {
            this.password = value;
        }

    }

}
