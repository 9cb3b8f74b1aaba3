/*
 * Keeps one process-wide Smack XMPPConnection in a static field and hands it to callers.
 * getConnection opens it lazily: openConnection builds a configuration from the static host, port
 * and service name, connects, registers packet parsers through configureConnection, then sends an
 * available presence. closeConnection disconnects and nulls the field, so the next getConnection
 * builds a new connection, and unOnlice reports whether the field holds a connected instance. The
 * static host fields must be set before the first getConnection, since later changes only apply
 * after a close.
 */
package com.lorrazo.hkep.xmpp;

import android.util.Log;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.bytestreams.ibb.provider.CloseIQProvider;
import org.jivesoftware.smackx.bytestreams.ibb.provider.OpenIQProvider;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.packet.SharedGroupsInfo;
import org.jivesoftware.smackx.provider.AdHocCommandDataProvider;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.MessageEventProvider;
import org.jivesoftware.smackx.provider.MultipleAddressesProvider;
import org.jivesoftware.smackx.provider.RosterExchangeProvider;
import org.jivesoftware.smackx.provider.StreamInitiationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.jivesoftware.smackx.provider.XHTMLExtensionProvider;
import org.jivesoftware.smackx.search.UserSearch;

public class XmppConnectionUtils {
	/**
	 * Null until the first getConnection and again after closeConnection.
	 */
	private static XMPPConnection connection;
	public static int SERVER_PORT = 80;
	public static String SERVER_HOST = "api.server.example";
	public static String SERVER_NAME = "api.server.example";
	/**
	 * Copied from SERVER_NAME once at class load; later assignments to SERVER_NAME do not change
	 * it.
	 */
	public static String SERVER_NAME_Y = SERVER_NAME;
	public static String resourseId = "/HKEP";

	private static void openConnection() {
		try {
			// Builds a new connection when none exists or the current one has not logged in;
			// getConnection calls this only when the field is null.
			if (connection == null || !connection.isAuthenticated()) {
				XMPPConnection.DEBUG_ENABLED = false;

				ConnectionConfiguration config = new ConnectionConfiguration(SERVER_HOST, SERVER_PORT, SERVER_NAME);
				config.setSendPresence(true);
				// SASL authentication is turned off and TLS is disabled for this stream.
				config.setSASLAuthenticationEnabled(false);
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
				config.setTruststoreType("AndroidCAStore");
				config.setTruststorePassword(null);
				config.setTruststorePath(null);
				// The roster is not fetched at login.
				config.setRosterLoadedAtLogin(false);

				// The field is assigned before connect(), so if connect throws it stays set to an
				// unconnected instance; getConnection then returns that instance without retrying
				// and unOnlice reports false.
				connection = new XMPPConnection(config);
				 Log.e("XmppConnection","SERVER_HOST-" + SERVER_HOST +":"+ SERVER_PORT + ":" + SERVER_NAME);

				connection.connect();
				// Parsers go on the process-wide ProviderManager once the socket is open, and each
				// new connection repeats the registration for the same element and namespace
				// pairs.
				configureConnection(ProviderManager.getInstance());
				 Log.e("XmppConnection","SERVER_HOST-" + SERVER_HOST +":"+ SERVER_PORT + ":" + SERVER_NAME);
				Presence presence = new Presence(Presence.Type.available);
				// An explicit available presence with a status text is sent after connecting, in
				// addition to the configuration's setSendPresence flag.
				presence.setStatus("I’m available");
				connection.sendPacket(presence);
			}
		} catch (XMPPException xe) {
			 // Only XMPPException is caught; it is logged with the target host, port and name, and
			 // the method returns normally.
			 Log.e("XmppConnection","SERVER_HOST-" + SERVER_HOST +":"+ SERVER_PORT + ":" + SERVER_NAME + ":xe=" + xe);
			xe.printStackTrace();
		}
	}

	public static XMPPConnection getConnection() {
		if (connection == null) {
			openConnection();
		}
		return connection;
	}
	public static boolean unOnlice(){
		// False when no connection was ever opened or after closeConnection; otherwise the live
		// socket state.
		if(connection == null){
			return false;
		}else{
			return connection.isConnected();
		}
	}

	public static void closeConnection() {
		if (connection != null) {
			try {
				// Errors while disconnecting are only printed; the field is cleared either way, so
				// the next getConnection starts fresh.
				connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			connection = null;
		}
	}

	public static void configureConnection(ProviderManager pm) {
		// Each call maps an element name and namespace to the parser Smack uses for incoming IQ
		// payloads or packet extensions; a later mapping for the same pair replaces the earlier
		// one.
		pm.addIQProvider("query", "jabber:iq:private", new PrivateDataManager.PrivateDataIQProvider());
		try {
			// Time and Version are registered by class rather than by a provider instance; a
			// missing Time class is printed, a missing Version class is ignored silently.
			pm.addIQProvider("query", "jabber:iq:time", Class.forName("org.jivesoftware.smackx.packet.Time"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		pm.addExtensionProvider("x", "jabber:x:roster", new RosterExchangeProvider());
		pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
		// Each chat-state element name needs its own registration even though all share one
		// namespace and parser type.
		pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("html", "http://jabber.org/protocol/xhtml-im", new XHTMLExtensionProvider());

		pm.addExtensionProvider("x", "jabber:x:conference", new GroupChatInvitation.Provider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());
		// This muc#user x extension is the same element that parseXML in InteractionUtils reads by
		// hand from raw XML.
		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());

		try {
			pm.addIQProvider("query", "jabber:iq:version", Class.forName("org.jivesoftware.smackx.packet.Version"));
		} catch (ClassNotFoundException e) {
		}

		pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());

		pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());
		pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());
		pm.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());

		pm.addIQProvider("query", "jabber:iq:search", new UserSearch.Provider());
		pm.addIQProvider("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup", new SharedGroupsInfo.Provider());

		pm.addExtensionProvider("addresses", "http://jabber.org/protocol/address", new MultipleAddressesProvider());

		pm.addIQProvider("si", "http://jabber.org/protocol/si", new StreamInitiationProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/bytestreams", new BytestreamsProvider());

		pm.addIQProvider("open", "http://jabber.org/protocol/ibb", new OpenIQProvider());
		pm.addIQProvider("close", "http://jabber.org/protocol/ibb", new CloseIQProvider());

		pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());

		pm.addIQProvider("command", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider());
		// Each ad-hoc command error condition maps its own element name in the commands namespace
		// to a distinct error extension.
		pm.addExtensionProvider("malformed-action", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.MalformedActionError());
		pm.addExtensionProvider("bad-locale", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadLocaleError());
		pm.addExtensionProvider("bad-payload", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadPayloadError());
		pm.addExtensionProvider("bad-sessionid", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadSessionIDError());
		pm.addExtensionProvider("session-expired", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.SessionExpiredError());

	}
}
