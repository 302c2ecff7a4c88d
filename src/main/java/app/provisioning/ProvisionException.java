/*
 * Checked exception marking a provisioning failure, carrying the ProvisionStep whose stage did not
 * succeed.
 */
package app.provisioning;

public class ProvisionException extends Exception {
    private final ProvisionStep step;

    public ProvisionException(final ProvisionStep step) {
        this.step = step;
    }

    public final ProvisionStep getStep() {
        return step;
    }
}
