package de.obvivex.tksuitees.misc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds key properties of a discovered PBX device.
 */
public class PbxDevice {
    /**
     * Double quotes are stripped from every stored value.
     */
    private static final Pattern quotePattern = Pattern.compile("\"", Pattern.LITERAL);
    private String lanIpAddress;
    private String dnsHostName;
    private String hwid;

    /**
     * Creates a fully initialized {@code PBXDevice} instance which holds the relevant information of the PBX server as public API.
     *
     * @param content whole PBX response content
     */
    PbxDevice(String content) {
        String[] lines = content.split("\n");

        for (String line : lines) {
            String[] shares = line.split("=", -1);

            switch (shares[0]) {
                case "HWID":
                    this.hwid = quotePattern.matcher(shares[1]).replaceAll(Matcher.quoteReplacement(""));
                    break;
                case "DNSS_HOST_NAME":
                    this.dnsHostName = quotePattern.matcher(shares[1]).replaceAll(Matcher.quoteReplacement(""));
                    break;
                case "LAN_IP_ADDRESS":
                    this.lanIpAddress = quotePattern.matcher(shares[1]).replaceAll(Matcher.quoteReplacement(""));
                    break;
                default:
            }
        }
    }

    public String getHwid() {
        return this.hwid;
    }

    public String getDnsHostName() {
        return this.dnsHostName;
    }

    public String getLanIpAddress() {
        return this.lanIpAddress;
    }

    @Override
    public String toString() {
        return "PBXDevice(" + this.hwid + ", " + this.dnsHostName + ", " + this.lanIpAddress + ")";
    }
}
