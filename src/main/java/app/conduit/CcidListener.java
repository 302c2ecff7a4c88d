package app.conduit;

import app.crypto.ProofOfWork;

public interface CcidListener {

    // Called when a CCID and its proof of work are ready.
    void onCCIDPowPairReady(PairSlot pair);

    // Holds a CCID and proof-of-work pair.
    final class PairSlot {

        public static final PairSlot EMPTY = new PairSlot();
        public ProofOfWork pow;
        public Ccid ccid;

        public final boolean isEmpty() {
            // Emptiness means being the shared EMPTY instance, not having null fields.
            return this == EMPTY;
        }
    }
}
