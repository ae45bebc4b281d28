package com.fenbetix.protocol.snmp;

import com.fenbetix.util.Logger;

import java.io.IOException;

/**
 * Refills a table model from the agent every interval while its session is polling
 * (SnmpTableModel.startPolling). A notify on this thread refreshes at once (refreshNow); an
 * interrupt ends it (stopPolling).
 */
class PollingThread extends Thread {

    private final SnmpTableModel model;
    private final SnmpSession session;
    private final String tableName;
    private final long interval;
    private final int pollingType;

    PollingThread(SnmpTableModel model, SnmpSession session, String tableName, long interval, int pollingType) {
        super("SnmpTableModel polling " + tableName);
        this.model = model;
        this.session = session;
        this.tableName = tableName;
        this.interval = interval;
        this.pollingType = pollingType;
        setDaemon(true);
    }

    public void run() {
        while (session.polling && !isInterrupted()) {
            try {
                synchronized (this) {
                    wait(interval);
                }
            } catch (InterruptedException e) {
                return;
            }
            try {
                model.removeAll();
                session.snmpGetTable(tableName, model, pollingType);
                model.fireTableDataChanged();
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }
}
