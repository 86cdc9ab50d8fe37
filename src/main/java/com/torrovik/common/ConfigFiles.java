package com.torrovik.common;

/**
 * Names of the terminal's key, certificate and config files. Certificates and keys live in the
 * app's "rkl" folder, the config files in "conffiles".
 */
public final class ConfigFiles {

    private ConfigFiles() {
    }

    public enum ConfigFile {
        CERT_FILE_HOST("host_cert.pem"),
        CERT_FILE_KDM("kdm_cert.pem"),
        CERT_FILE_CAD("cad_cert.pem"),
        CERT_FILE_ROOT("root_cert.pem"),
        CERT_FILE_TERM("term_cert.pem"),
        // CertAssetInstaller recognises these by "generic_<kind>_cert" in the name.
        GENERIC_CERT_FILE_ROOT("generic_root_cert.pem"),
        GENERIC_CERT_FILE_CAD("generic_cad_cert.pem"),
        GENERIC_CERT_FILE_TERM("generic_term_cert.pem"),
        KEY_FILE_PRIVATE("private_key.pem"),
        KEY_FILE_PUBLIC("public_key.pem"),
        CONF_FILE_VSN("vsn.dat"),
        CONF_FILE_HOST_URI("host_uri.dat");

        private final String fileName;

        ConfigFile(String fileName) {
            this.fileName = fileName;
        }

        public String fileName() {
            return fileName;
        }

        /** The entry with this exact file name, or null when none has it. */
        public static ConfigFile lookupByFileName(String fileName) {
            for (ConfigFile file : values()) {
                if (file.fileName.equals(fileName)) {
                    return file;
                }
            }
            return null;
        }
    }
}
