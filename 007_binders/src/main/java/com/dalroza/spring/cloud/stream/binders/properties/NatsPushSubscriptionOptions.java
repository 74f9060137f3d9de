/*
 * Groups the push-mode settings (flow control, idle heartbeat interval and reconnect wait), nested
 * under a consumer's pushOptions.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

public class NatsPushSubscriptionOptions {

    /**
     * Flow control off and heartbeat 0 by default; the reconnect wait here, 2000 and in
     * milliseconds by name, is separate from the consumer's top-level reconnectWait of 3.
     */
    private boolean flowControl = false;
    private long idleHeartbeatMilli = 0;
    private long reconnectWaitMilli = 2000;

    public boolean isFlowControl(){return flowControl;}

    public void setFlowControl(boolean flowControl){this.flowControl = flowControl;}

    public long getIdleHeartbeatMilli(){return idleHeartbeatMilli;}

    public void setIdleHeartbeatMilli(long idleHeartbeatMilli){this.idleHeartbeatMilli = idleHeartbeatMilli;}

    public long getReconnectWaitMilli(){return reconnectWaitMilli;}

    public void setReconnectWaitMilli(long reconnectWaitMilli){this.reconnectWaitMilli = reconnectWaitMilli;}

    @Override
    public String toString() {
        // Labels match the field names exactly, unlike the pull options' toString.
        return "NatsPushSubscriptionOptions{" +
                "flowControl=" + flowControl +
                ", idleHeartbeatMilli=" + idleHeartbeatMilli +
                ", reconnectWaitMilli=" + reconnectWaitMilli +
                '}';
    }
}
