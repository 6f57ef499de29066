/*
 * Contract for building the process spec of a tunnel that forwards a local port to a target host
 * and port through a Via, and for turning its output into a TunnelException.
 */
package app.datasource;

import com.altatix.datasource.tunnel.Via;
import com.altatix.process.ProcessSpec;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface TunnelProcessFactory {

	Object createProcessSpec(Via via, String targetHost, int targetPort, int localPort,
			Continuation<? super ProcessSpec> continuation);

	TunnelException describeFailure(Via via, List<String> output, boolean opening);
}
