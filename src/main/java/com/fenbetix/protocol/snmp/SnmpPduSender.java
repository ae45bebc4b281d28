package com.fenbetix.protocol.snmp;

import com.fenbetix.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends encoded SNMP PDUs over UDP.
 */
class SnmpPduSender
{
    /**
     * Sends an SNMPv1/v2c PDU to the specified target using the specified
     * DatagramSocket.
     * 
     * @throws IOException
     */
    protected static void sendPdu(SnmpPdu pdu, DatagramSocket udpSocket,
                                  InetAddress address, int port, boolean isViewEnabled)
        throws IOException
    {
        // With no socket, nothing is encoded or sent.
        if (udpSocket == null)
        {
            return;
        }

        byte[] buffer = null;
        PduEncoder encoder = new PduEncoder();

        int length = 0;
        int version = pdu.getVersion();
        String communityString = pdu.getCommunity();

        // If the full PDU does not fit, it is re-encoded with no varbinds and tooBig set, so a
        // reply still goes out.
        try
        {
            //if the buffer is not enough, then a SnmpBufferOverflowException will be thrown.
            encoder.encode(pdu, version, communityString, null, isViewEnabled);
        }
        catch (SnmpBufferOverflowException e)
        {
            //remove all of the varbinds
            pdu.removeAllVarBinds();

            //set the error status to be tooBig
            pdu.setErrorStatus(1);

            try
            {
                //reset the encoder before encoding again
                encoder.reset();
                //now encode the variable bindings
                encoder.encode(pdu, version, communityString, null, isViewEnabled);
            }
            catch (SnmpEncodingException error)
            {
                Logger.error(error);
                return;
            }
        }
        catch (SnmpEncodingException e)
        {
            Logger.error(e);
            try
            {
                //set the error status to be genErr
                pdu.setErrorStatus(5);

                //reset the encoder before encoding again
                encoder.reset();
                //now encode the variable bindings
                encoder.encode(pdu, version, communityString, null, isViewEnabled);
            }
            catch (Exception error)
            {
                Logger.error(error);
                return;
            }
        }

        buffer = encoder.getBytes();
        length = encoder.getLength();

        // The hex dump is only produced at log level 0.
        if (Logger.getLevelInt() == 0)
        {
            Logger.debug("SEND data length = " + length + ", to " + address);
            Logger.hexDump(buffer, 0, length);
        }
        // Send the packet
        DatagramPacket sendPacket = new DatagramPacket(buffer, length, address, port);

        if (udpSocket != null)
            udpSocket.send(sendPacket);
    }

    /**
     * Sends an SnmpV3 PDU to the specified target using the specified
     * DatagramSocket.
     * 
     * @exception IOException
     */
    public static void sendPdu(SnmpPdu reqPdu, SnmpV3Message v3Message, DatagramSocket snmpSocket,
                               InetAddress remoteAddress, int remotePort,
                               byte[] remoteEngineID, int engineTime, int engineBoots,
                               SnmpBaseSession session, boolean isReportable)
        throws IOException
    {
        if (snmpSocket == null)
        {
            return;
        }

        byte[] result = null;
        int resultLength = 0;

        // A PDU without a context engine ID gets the remote engine ID; a response keeps its
        // request's. A null context name is sent as an empty string.
        if (reqPdu.getContextEngineID() == null)
            reqPdu.setContextEngineID(remoteEngineID);
        String contextName = v3Message.getContextName();
        if(contextName==null)
            contextName = "";
        reqPdu.setContextName(contextName);

        SnmpV3Message outV3Message = new SnmpV3Message(reqPdu);

        // create SecurityParameter
        SecurityParams secParam = session.lookupUser(v3Message.getUserName(),
                                                          remoteEngineID);

        // With no stored parameters for this user and engine, a parameter set holding only the
        // user name and engine ID is used.
        if (secParam == null)
        {
            secParam = new SecurityParams(v3Message.getUserName(), null,
                                          0,
                                          (byte) 0, null, null,
                                          remoteEngineID);
        }

        try
        {
            // Boots and time are written into the outgoing parameters and also passed to
            // encodeMessage.
            outV3Message.securityParams.engineBoots = engineBoots;
            outV3Message.securityParams.engineTime = engineTime;
            resultLength = outV3Message.encodeMessage(remoteEngineID, engineTime, engineBoots, session,
                                                      secParam,
                                                      v3Message.getSecurityLevel(),
                                                      v3Message.getMsgID(), isReportable);
            result = outV3Message.getResult();
        }
        catch (SnmpEncodingException err)
        {
            Logger.error(err);
            return;
        }

        if (Logger.getLevelInt() == 0)
        {
            Logger.debug("SEND data length = " + resultLength + ", to " + remoteAddress);
            Logger.hexDump(result, 0, resultLength);
        }
        // Send the packet
        DatagramPacket sendPacket = new DatagramPacket(result, resultLength, remoteAddress,
                                                       remotePort);

        if (snmpSocket != null)
        {
            snmpSocket.send(sendPacket);
        }
    }
}
