/*
 * Queries a local SNMP agent, then sends itself a trap and waits for it to arrive. One session
 * runs a get of two named objects, a walk of the system subtree and an ifTable fetch, and is
 * closed before the trap part starts. A trap receiver then runs on a second thread while main
 * builds and sends the trap. A latch shared between the receiver's listener and main lets main
 * wait for the listener to finish before closing the receiver and joining its thread.
 */
import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.Msg;
import com.fenbetix.protocol.snmp.MibUtil;
import com.fenbetix.protocol.snmp.SnmpOID;
import com.fenbetix.protocol.snmp.SnmpOctetString;
import com.fenbetix.protocol.snmp.SnmpPdu;
import com.fenbetix.protocol.snmp.SnmpSession;
import com.fenbetix.protocol.snmp.SnmpTableModel;
import com.fenbetix.protocol.snmp.SnmpTimeTicks;
import com.fenbetix.protocol.snmp.SnmpTrap;
import com.fenbetix.protocol.snmp.SnmpTrapSender;
import com.fenbetix.protocol.snmp.SnmpTrapdSession;
import com.fenbetix.protocol.snmp.SnmpVarBind;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads an SNMP agent on 127.0.0.1 (its port is the first argument) by MIB-II names, prints its
 * interface table, then sends itself one v2c trap and prints what the receiver got.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        // The MIB is loaded before the names such as sysDescr.0 and ifTable are used below.
        MibUtil.loadMib2();

        SnmpSession session = new SnmpSession("127.0.0.1", port, "public", "public", 1);
        SnmpPdu pdu = session.snmpGetRequest(new String[] { "sysDescr.0", "sysName.0" });
        for (SnmpVarBind vb : pdu.getVarBinds()) {
            System.out.println(MibUtil.translateOID(vb.getName(), false) + " = " + vb.getValue());
        }

        System.out.println("-- system group");
        for (SnmpVarBind vb : session.snmpGetSubtree("system")) {
            System.out.println(MibUtil.translateOID(vb.getName(), false) + " = " + vb.getValue());
        }

        System.out.println("-- ifTable");
        SnmpTableModel table = session.snmpGetTable("ifTable");
        // Table cells are printed with their values translated.
        table.setTranslateValue(true);
        int[] columns = { 0, 1, 2, 6, 7 }; // ifIndex, ifDescr, ifType, ifAdminStatus, ifOperStatus
        for (int row = 0; row < table.getRowCount(); row++) {
            StringBuilder line = new StringBuilder();
            for (int col : columns) {
                line.append(table.getColumnName(col)).append('=').append(table.getValueAt(row, col)).append("  ");
            }
            System.out.println(line);
        }
        session.close();

        System.out.println("-- trap");
        // Port 0 leaves the choice of port to the system; the trap is later sent to whatever port
        // the receiver's socket reports.
        SnmpTrapdSession receiver = new SnmpTrapdSession(0, InetAddress.getByName("127.0.0.1"));
        CountDownLatch received = new CountDownLatch(1);
        receiver.addListener(new Listener() {
            public void handleMsg(Object source, Msg msg) {
                SnmpPdu trap = (SnmpPdu) msg;
                System.out.println("received from " + trap.getIpAddress() + ":" + trap.getSourcePort());
                for (SnmpVarBind vb : trap.getVarBinds()) {
                    System.out.println("  " + vb.getName() + " = " + vb.getValue());
                }
                received.countDown();
            }
        });
        // waitForTrap runs on its own thread so that main can go on to send the trap; join waits
        // for that thread after close.
        Thread waiting = new Thread(receiver::waitForTrap);
        waiting.start();

        SnmpTrap trap = new SnmpTrap();
        // As a v2c trap requires, sysUpTime.0 comes first, then snmpTrapOID.0 (here coldStart);
        // 4200 ticks of 1/100 s is 42 seconds.
        trap.addVarBind(new SnmpVarBind(new SnmpOID(".1.3.6.1.2.1.1.3.0"), new SnmpTimeTicks(4200)));
        trap.addVarBind(new SnmpVarBind(new SnmpOID(".1.3.6.1.6.3.1.1.4.1.0"), new SnmpOID(".1.3.6.1.6.3.1.1.5.1")));
        trap.addVarBind(new SnmpVarBind(new SnmpOID(".1.3.6.1.2.1.1.5.0"), new SnmpOctetString("example")));
        SnmpTrapSender.sendTrap("127.0.0.1", receiver.getSocket().getLocalPort(), trap, false, "public");

        // Waits at most 5 seconds and then goes on whether or not a trap arrived.
        received.await(5, TimeUnit.SECONDS);
        receiver.close();
        waiting.join();
    }
}
