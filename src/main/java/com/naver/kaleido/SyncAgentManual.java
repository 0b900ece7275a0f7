package com.naver.kaleido;

/**
 * Syncs only when {@link KaleidoClient#sync} is called.
 */
class SyncAgentManual extends SyncAgent {

    /**
     * Package-private, so only code in this package can create this agent.
     */
    SyncAgentManual() {
    }

    @Override
    SyncType getSyncType() {
        // This agent overrides nothing else; only the reported sync type differs from the base
        // agent.
        return SyncType.MANUAL;
    }
}
