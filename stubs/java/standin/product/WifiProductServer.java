/* Stand-in product (simulated device), start: a product on the local network. It listens on its address at the GoIP port the app's Wi-Fi transport connects to (P_WifiSocket: 50008), carries one ProductLink per TCP connection, and advertises itself over mDNS with JmDNS as the app's discovery looks for it: service type _hap._tcp.local., the product's name as service name, TXT "id" = its pairing id. */
package standin.product;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WifiProductServer
{
	public static final int GOIP_PORT = 50008;
	public static final String SERVICE_TYPE = "_hap._tcp.local.";

	private final StandInProduct m_product;
	private final InetAddress m_address;
	private final int m_port;
	private final List<Socket> m_sockets = new ArrayList<>();
	private ServerSocket m_server;
	private JmDNS m_jmdns;

	public WifiProductServer(StandInProduct product, InetAddress address, int port)
	{
		m_product = product;
		m_address = address;
		m_port = port;
	}

	public InetAddress address()
	{
		return m_address;
	}

	public synchronized boolean isRunning()
	{
		return m_server != null;
	}

	/**
	 * Opens the listening socket and starts the mDNS advertisement (an advertisement that cannot
	 * start, e.g. on an interface without multicast, is reported and left out).
	 */
	public synchronized void start() throws IOException
	{
		if (m_server != null)
			return;
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(m_address, m_port));
		m_server = server;
		final Thread accept = new Thread(() -> acceptLoop(server), "Stand-in " + m_product.name() + " Wi-Fi");
		accept.setDaemon(true);
		accept.start();
		final Thread advertise = new Thread(this::advertise, "Stand-in " + m_product.name() + " mDNS");
		advertise.setDaemon(true);
		advertise.start();
	}

	private void advertise()
	{
		try
		{
			final JmDNS jmdns = JmDNS.create(m_address, m_product.name());
			final Map<String, String> txt = new HashMap<>();
			txt.put("id", m_product.pairingId());
			txt.put("md", m_product.database().find(StandInProduct.CHAR_MODEL).value().toString());
			jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, m_product.name(), m_port, 0, 0, txt));
			synchronized (this)
			{
				if (m_server != null)
				{
					m_jmdns = jmdns;
					return;
				}
			}
			jmdns.close();
		}
		catch (IOException e)
		{
			System.err.println("Stand-in " + m_product.name() + ": no mDNS advertisement on " + m_address + ": " + e);
		}
	}

	/**
	 * Closes the listening socket, every connection and the advertisement.
	 */
	public void stop()
	{
		final JmDNS jmdns;
		synchronized (this)
		{
			if (m_server != null)
			{
				try
				{
					m_server.close();
				}
				catch (IOException ignored)
				{
				}
			}
			m_server = null;
			jmdns = m_jmdns;
			m_jmdns = null;
		}
		dropConnections();
		if (jmdns != null)
		{
			try
			{
				jmdns.unregisterAllServices();
				jmdns.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	/**
	 * Drops the open connections (a reboot), the listening socket stays.
	 */
	public void dropConnections()
	{
		final List<Socket> sockets;
		synchronized (m_sockets)
		{
			sockets = new ArrayList<>(m_sockets);
			m_sockets.clear();
		}
		for (Socket s : sockets)
		{
			try
			{
				s.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	private void acceptLoop(ServerSocket server)
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket socket = server.accept();
				socket.setTcpNoDelay(true);
				synchronized (m_sockets)
				{
					m_sockets.add(socket);
				}
				// A connection accepted as stop() ran may have missed its dropConnections().
				if (server.isClosed())
				{
					closeQuietly(socket);
					continue;
				}
				final Thread reader = new Thread(() -> serve(socket), "Stand-in " + m_product.name() + " connection");
				reader.setDaemon(true);
				reader.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void serve(Socket socket)
	{
		ProductLink link = null;
		try
		{
			final OutputStream out = socket.getOutputStream();
			link = m_product.newLink((data, unsolicited) ->
			{
				try
				{
					synchronized (out)
					{
						out.write(data);
						out.flush();
					}
				}
				catch (IOException e)
				{
					closeQuietly(socket);
				}
			});
			final InputStream in = socket.getInputStream();
			final byte[] buffer = new byte[4096];
			int n;
			// A link closed by a frame that did not open (the app lost its session keys) drops the
			// connection, so that the app connects and pairs again.
			while (!link.isClosed() && (n = in.read(buffer)) >= 0)
			{
				if (n > 0)
					link.receive(Arrays.copyOf(buffer, n));
			}
		}
		catch (IOException e)
		{
			// the connection ended
		}
		finally
		{
			if (link != null)
				link.close();
			closeQuietly(socket);
			synchronized (m_sockets)
			{
				m_sockets.remove(socket);
			}
		}
	}

	private static void closeQuietly(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException ignored)
		{
		}
	}
}
