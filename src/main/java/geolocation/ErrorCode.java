/*
 * One location error code whose describe always returns the same fixed message.
 */
package geolocation;

public enum ErrorCode {
    locationServicesDisabled;

    public String describe() {
        return "Location services are disabled.";
    }
}
