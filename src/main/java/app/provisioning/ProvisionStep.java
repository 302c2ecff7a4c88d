/*
 * Pairs a provisioning stage with its outcome; the one-argument constructor leaves success at
 * Java's default, false.
 */
package app.provisioning;

public class ProvisionStep {
    public final ProvisionStage stage;
    public boolean success;

    public ProvisionStep(final ProvisionStage stage, final boolean success) {
        this.stage = stage;
        this.success = success;
    }

    public ProvisionStep(final ProvisionStage stage) {
        this.stage = stage;
    }
}
