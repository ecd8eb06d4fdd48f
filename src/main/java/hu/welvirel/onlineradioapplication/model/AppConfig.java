/*
 * Holds the socket version and port read from JSON; the "socket-ver" and "socket-port" keys map
 * onto the fields, and unknown keys are ignored so extra server fields do not break parsing.
 */
package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/*
    HELPER CLASS
    To map the socket information
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfig {

    @JsonProperty("socket-ver")
    String socketVer;

    /**
     * A primitive int, so when "socket-port" is absent the port stays 0.
     */
    @JsonProperty("socket-port")
    int socketPort;

    public AppConfig() {
    }

    @JsonProperty("socket-port")
    public void setSocketPort(int socketPort) {
        this.socketPort = socketPort;
    }

    @JsonProperty("socket-ver")
    public void setSocketVer(String socketVer) {
        this.socketVer = socketVer;
    }
}
