package ralrorel;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for android.net.LocalSocket, which Robolectric leaves unconnected: a Robolectric shadow
 * that connects to the Unix-domain socket {@code <dir>/<name>}, dir from the system property
 * localsocket.dir (default /dev/socket, Android's place for reserved sockets).
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	public static final String DIR_PROPERTY = "localsocket.dir";

	private SocketChannel channel;

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		Path path = Path.of(System.getProperty(DIR_PROPERTY, "/dev/socket"), endpoint.getName());
		channel = SocketChannel.open(UnixDomainSocketAddress.of(path));
	}

	@Implementation
	protected InputStream getInputStream() {
		return Channels.newInputStream(channel);
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return Channels.newOutputStream(channel);
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}
}
