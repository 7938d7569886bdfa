package unnamed;

/**
 * Device information sent when activating the player.
 */
public final class PlayerData {
    // Player data
    /** device IMEI, "0" if none could be read */
    public String imei;

    /** IMEI padded with leading zeros to 20 characters */
    public String playerId;

    /** = "audibleair" */
    public String playerType;

    /** "Motorola" in air mode, else system property microedition.platform */
    public String manufacturer;

    /** System property microedition.platform */
    public String model;

    /** always "nocarrier" */
    public String wirelessCarrier;
}
