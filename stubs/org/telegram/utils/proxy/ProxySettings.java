// Stand-in for the messenger core's ProxySettings: the proxy that ConnectionsManager.setProxySettings
// is handed (type, address, port, credentials). The messenger server stand-in needs no proxy, so it
// is only stored (see README).
package org.telegram.utils.proxy;

public class ProxySettings {

    public enum Type { SOCKS5, MTPROTO, HTTP }

    private final Type type;
    private final String address;
    private final int port;
    private final String user;
    private final String password;
    private final String secret;

    private ProxySettings(Builder b) {
        type = b.type;
        address = b.address;
        port = b.port;
        user = b.user;
        password = b.password;
        secret = b.secret;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static int typeToInt(Type type) {
        return type == null ? 0 : type.ordinal();
    }

    public static Type intToType(int value) {
        Type[] types = Type.values();
        return value >= 0 && value < types.length ? types[value] : Type.SOCKS5;
    }

    public Type getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getSecret() {
        return secret;
    }

    public static class Builder {
        private Type type = Type.SOCKS5;
        private String address = "";
        private int port;
        private String user = "";
        private String password = "";
        private String secret = "";

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setUser(String user) {
            this.user = user;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public ProxySettings build() {
            return new ProxySettings(this);
        }
    }
}
