/* Stand-in product (simulated device), start: one connection from the app to a product, whatever carries it. It gathers the bytes received into GoIP packets (clear until pair-verify finishes, then from encrypted frames), answers each request in order (pairing, get-id, identify, discovery, read, write, event subscriptions) and sends value changes as notifications to a paired connection that enabled them. */
package standin.product;

import org.msgpack.core.MessageUnpacker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ProductLink implements AccessoryDatabase.ChangeListener
{
	public static final int CMD_GET_ID = 1;
	public static final int CMD_IDENTIFY = 2;

	private static final int VALUE_NAME_EVENT = 7;
	private static final int VALUE_NAME_VALUE = 9;

	/**
	 * Where the link's bytes to the app go; unsolicited is true for notifications.
	 */
	public interface Output
	{
		void send(byte[] data, boolean unsolicited);
	}

	/**
	 * Answers the requests the link itself does not know; null leaves the request unanswered as an
	 * unknown message.
	 */
	public interface RequestHandler
	{
		byte[] handle(ProductLink link, GoipWire.Request request) throws IOException;
	}

	private final StandInProduct m_product;
	private final Output m_output;
	private final AccessoryPairing m_pairing;
	private final Set<Integer> m_events = new HashSet<>();
	private SessionCipher m_cipher;
	private byte[] m_buffer = new byte[0];
	private long m_eventCounter;
	private RequestHandler m_handler;
	private boolean m_closed;

	ProductLink(StandInProduct product, Output output)
	{
		m_product = product;
		m_output = output;
		m_pairing = new AccessoryPairing(product);
		product.database().addChangeListener(this);
	}

	public StandInProduct product()
	{
		return m_product;
	}

	public void setRequestHandler(RequestHandler handler)
	{
		m_handler = handler;
	}

	/**
	 * Ends the link: no more notifications, and the session is forgotten.
	 */
	public synchronized void close()
	{
		m_closed = true;
		m_product.database().removeChangeListener(this);
		m_cipher = null;
		m_events.clear();
	}

	public synchronized boolean isClosed()
	{
		return m_closed;
	}

	/**
	 * Bytes from the app.
	 */
	public synchronized void receive(byte[] data)
	{
		if (m_closed)
			return;
		byte[] plain = data;
		if (m_cipher != null)
		{
			try
			{
				plain = m_cipher.open(data);
			}
			catch (IllegalStateException e)
			{
				close();
				return;
			}
		}
		final byte[] buffer = Arrays.copyOf(m_buffer, m_buffer.length + plain.length);
		System.arraycopy(plain, 0, buffer, m_buffer.length, plain.length);
		int off = 0;
		int length;
		while ((length = GoipWire.packetLength(buffer, off, buffer.length - off)) > 0 && buffer.length - off >= length)
		{
			process(Arrays.copyOfRange(buffer, off, off + length));
			off += length;
		}
		m_buffer = Arrays.copyOfRange(buffer, off, buffer.length);
	}

	private synchronized void send(byte[] packet, boolean unsolicited)
	{
		if (m_closed)
			return;
		m_output.send(m_cipher != null ? m_cipher.seal(packet) : packet, unsolicited);
	}

	private void process(byte[] packet)
	{
		try
		{
			final GoipWire.Request request = GoipWire.Request.parse(packet);
			if (request.type == GoipWire.TYPE_PAIRING)
			{
				final boolean wasSecured = m_cipher != null;
				send(m_pairing.handle(request), false);
				if (!wasSecured && m_pairing.sessionSecret() != null)
				{
					m_cipher = new SessionCipher(m_pairing.sessionSecret());
					m_product.onSession();
				}
				return;
			}
			if (request.type == GoipWire.TYPE_COMMAND)
			{
				send(command(request), false);
				return;
			}
			if (m_cipher == null)
			{
				send(GoipWire.response(request.type, request.sequence, GoipWire.STATUS_ACCESS_DENIED, null), false);
				return;
			}
			switch (request.type)
			{
				case GoipWire.TYPE_DISCOVERY:
					send(GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, m_product.database()::packDiscovery), false);
					break;
				case GoipWire.TYPE_READ:
					send(read(request), false);
					break;
				case GoipWire.TYPE_WRITE:
					write(request);
					break;
				default:
					send(other(request), false);
					break;
			}
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	private byte[] other(GoipWire.Request request) throws IOException
	{
		final byte[] answer = m_handler != null ? m_handler.handle(this, request) : null;
		return answer != null ? answer : GoipWire.response(request.type, request.sequence, GoipWire.STATUS_UNKNOWN_MESSAGE, null);
	}

	private byte[] command(GoipWire.Request request) throws IOException
	{
		final int command = request.fields.unpackInt();
		request.command = command;
		switch (command)
		{
			case CMD_GET_ID:
				return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p -> p.packString(m_product.pairingId()));
			case CMD_IDENTIFY:
				m_product.onIdentify();
				return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, null);
			default:
				if (m_cipher == null)
					return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_ACCESS_DENIED, null);
				final byte[] answer = m_handler != null ? m_handler.handle(this, request) : null;
				return answer != null ? answer : GoipWire.response(request.type, request.sequence, GoipWire.STATUS_UNKNOWN_COMMAND, null);
		}
	}

	private byte[] read(GoipWire.Request request) throws IOException
	{
		final MessageUnpacker u = request.fields;
		final int count = u.unpackArrayHeader();
		final long[][] targets = new long[count][];
		for (int i = 0; i < count; i++)
		{
			final int n = u.unpackArrayHeader();
			targets[i] = new long[] { u.unpackLong(), u.unpackLong() };
			for (int j = 2; j < n; j++)
				u.skipValue();
		}
		return GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p ->
		{
			p.packArrayHeader(count);
			for (long[] t : targets)
			{
				final AccessoryDatabase.Characteristic c = t[0] == AccessoryDatabase.AID ? m_product.database().get((int) t[1]) : null;
				final int status = c == null ? GoipWire.STATUS_BAD_INSTANCE_ID : (c.permissions & AccessoryDatabase.PERM_READ) == 0 ? GoipWire.STATUS_ACCESS_DENIED : GoipWire.STATUS_SUCCESS;
				p.packArrayHeader(status == GoipWire.STATUS_SUCCESS ? 5 : 3);
				p.packLong(t[0]);
				p.packLong(t[1]);
				p.packInt(status);
				if (status == GoipWire.STATUS_SUCCESS)
				{
					final Object value = c.value();
					p.packInt(AccessoryDatabase.valueType(value));
					AccessoryDatabase.packValue(p, value);
				}
			}
		});
	}

	private void write(GoipWire.Request request) throws IOException
	{
		final MessageUnpacker u = request.fields;
		final int count = u.unpackArrayHeader();
		final long[][] results = new long[count][];
		final List<AccessoryDatabase.Characteristic> changed = new ArrayList<>();
		for (int i = 0; i < count; i++)
		{
			final int n = u.unpackArrayHeader();
			final long aid = u.unpackLong();
			final long iid = u.unpackLong();
			final int valueName = u.unpackInt();
			u.unpackInt();
			final AccessoryDatabase.Characteristic c = aid == AccessoryDatabase.AID ? m_product.database().get((int) iid) : null;
			final Object value = AccessoryDatabase.unpackValue(u, c == null ? null : c.value());
			for (int j = 5; j < n; j++)
				u.skipValue();
			int status = GoipWire.STATUS_SUCCESS;
			if (c == null)
				status = GoipWire.STATUS_BAD_INSTANCE_ID;
			else if (valueName == VALUE_NAME_EVENT)
			{
				if ((c.permissions & AccessoryDatabase.PERM_EVENT) == 0)
					status = GoipWire.STATUS_ACCESS_DENIED;
				else if (Boolean.TRUE.equals(value))
					m_events.add(c.iid);
				else
					m_events.remove(c.iid);
			}
			else if (valueName == VALUE_NAME_VALUE)
			{
				if ((c.permissions & AccessoryDatabase.PERM_WRITE) == 0)
					status = GoipWire.STATUS_VALUE_IS_READ_ONLY;
				else
				{
					m_product.database().write(c, value);
					changed.add(c);
					if (c.type == StandInProduct.CHAR_IDENTIFY)
						m_product.onIdentify();
				}
			}
			results[i] = new long[] { aid, iid, status };
		}
		send(GoipWire.response(request.type, request.sequence, GoipWire.STATUS_SUCCESS, p ->
		{
			p.packArrayHeader(results.length);
			for (long[] r : results)
			{
				p.packArrayHeader(3);
				p.packLong(r[0]);
				p.packLong(r[1]);
				p.packLong(r[2]);
			}
		}), false);
		for (AccessoryDatabase.Characteristic c : changed)
			m_product.database().fire(c);
	}

	/**
	 * Sends a notification of this type (not a value change) on a keyed session.
	 */
	public synchronized void notify(int notifyType, GoipWire.Body body)
	{
		if (m_cipher == null)
			return;
		send(GoipWire.notification(++m_eventCounter, notifyType, body), true);
	}

	@Override
	public synchronized void onChanged(AccessoryDatabase.Characteristic c)
	{
		if (m_cipher == null || !m_events.contains(c.iid))
			return;
		final long counter = ++m_eventCounter;
		final Object value = c.value();
		send(GoipWire.notification(counter, GoipWire.NOTIFY_VALUE_CHANGED, p ->
		{
			p.packArrayHeader(1);
			p.packArrayHeader(4);
			p.packInt(AccessoryDatabase.AID);
			p.packInt(c.iid);
			p.packLong(counter);
			AccessoryDatabase.packValue(p, value);
		}), true);
	}
}
