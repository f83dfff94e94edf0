package dev.braberix.client.vlc;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Fila serial sobre a pool compartilhada: uma tarefa por vez, na ordem em que chegaram.
 * Só uma tarefa desta fila ocupa a pool de cada vez; as outras filas seguem correndo ao lado.
 */
final class SerialExecutor implements Executor {

	private final ExecutorService pool;
	private final ArrayDeque<Runnable> fila = new ArrayDeque<>();
	/** A tarefa entregue à pool agora; null quando a fila está parada. */
	private Runnable ativa;

	SerialExecutor(ExecutorService pool) {
		this.pool = pool;
	}

	@Override
	public synchronized void execute(Runnable tarefa) {
		fila.add(() -> {
			// The next task is handed over even when this one throws, so a failure never stalls
			// the queue.
			try {
				tarefa.run();
			} finally {
				proxima();
			}
		});
		if (ativa == null) proxima();
	}

	private synchronized void proxima() {
		if ((ativa = fila.poll()) != null) pool.execute(ativa);
	}
}
