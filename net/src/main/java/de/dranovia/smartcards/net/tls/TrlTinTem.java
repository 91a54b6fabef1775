package de.dranovia.smartcards.net.tls;

import com.google.common.annotations.VisibleForTesting;

import de.dranovia.smartcards.net.idp.MyIdentity;
import de.dranovia.smartcards.net.tcp.Peer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The constructor can throw IOException, and when startWorking is set it starts a thread that
 * calls the abstract handshake().
 */
@SuppressFBWarnings({"CT_CONSTRUCTOR_THROW", "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR"})
public abstract class TrlTinTem extends TlsRecordLayer implements TinTemPeer {

  /**
   * The <i>tunnel incoming</i> queue.
   *
   * @see #insThreadInput
   */
  private final BlockingQueue<Alertshake> insInput = new LinkedBlockingQueue<>();
  /**
   * The <i>tunnel outgoing</i> queue.
   *
   * @see #insThreadOutput
   */
  private final BlockingQueue<Alertshake> insOutput = new LinkedBlockingQueue<>();
  /**
   * The <i>tunnel input worker</i> thread sending all elements on {@link #insInput <i>tunnel
   * incoming</i> queue} to peer.
   */
  private final Thread insThreadInput =
      new Thread(
          () -> {
            // The prefix "TI:" tells this worker's log lines apart from those of the output
            // worker, which use "TO:".
            final String name = "TI:";
            try {
              // take() blocks until an element arrives. The loop ends only on close-notify, on
              // interruption or on another exception.
              while (true) { // loop terminated by closeNotify
                getLogger().atDebug().log("{} wait for Alertshake", name);
                final Alertshake obj = getInput().take();

                final EafiContentType type;
                // Alerts are logged in full at debug level. Handshake messages show only their
                // class at debug level, and their full content only at trace level.
                if (obj instanceof Alert) {
                  getLogger().atDebug().log("{} send: {}", name, obj);
                  type = EafiContentType.ALERT;
                } else {
                  getLogger().atTrace().log("{} send: {}", name, obj);
                  getLogger().atDebug().log("{} send: {}", name, obj.getClass());
                  type = EafiContentType.HANDSHAKE;
                }

                // This check comes after the logging, so close-notify is still logged. It goes to
                // sendCloseNotify() instead of send(), and elements queued after it are never
                // sent.
                if (ALERT_CLOSE_NOTIFY.equals(obj)) {
                  // CloseNotify is sent separately and terminates this thread.
                  sendCloseNotify();
                  break;
                }

                // Every element that is not an Alert is sent with the handshake content type.
                send(type, PROTOCOL_VERSION, obj.encode());
              }
            } catch (final InterruptedException e) {
              // When isActive() is false, the interruption belongs to a shutdown and is logged
              // only at trace level.
              if (isActive()) {
                getLogger().atError().log("{} interrupted", name, e);
              } else {
                getLogger().atTrace().log("{} terminating", name);
              }
              // Catching InterruptedException clears the interrupted status, so it is set again
              // here.
              Thread.currentThread().interrupt();
            } catch (final Exception e) {
              getLogger().atError().log("UNEXPECTED", e);
            }

            getLogger().atTrace().log("{} end", name);
          });

  /** The <i>tunnel output worker</i> thread. */
  private final Thread insThreadOutput =
      new Thread(
          () -> {
            final String name = "TO:";
            try {
              while (true) {
                getLogger().atDebug().log("{} wait for Alertshake", name);
                // Elements are taken from getQueue() and passed on to the tunnel outgoing queue,
                // which out() drains.
                final Alertshake obj = getQueue().take();
                if (obj instanceof Alert) {
                  getLogger().atDebug().log("{} offer: {}", name, obj);
                } else {
                  getLogger().atTrace().log("{} offer: {}", name, obj);
                  getLogger().atDebug().log("{} offer: {}", name, obj.getClass());
                }
                // add() on this unbounded LinkedBlockingQueue does not block.
                getOutput().add(obj);

                // The check follows add(), so a consumer of out() still receives close-notify
                // before this worker stops.
                if (ALERT_CLOSE_NOTIFY.equals(obj)) {
                  // Terminate thread elegantly;
                  // i.e. after dispatching CloseNotify.
                  break;
                }
              }
            } catch (final InterruptedException e) {
              if (isActive()) {
                getLogger().atError().log("{} interrupted", name, e);
              } else {
                getLogger().atTrace().log("{} terminating", name);
              }
              Thread.currentThread().interrupt();
            } catch (final Exception e) {
              getLogger().atError().log("UNEXPECTED", e);
            }

            getLogger().atTrace().log("{} end", name);
          });

  /**
   * Creator.
   *
   * @param name name used for logging
   * @param subLayer {@code TCP layer} below the current {@code TLS Record Layer} instance
   * @param myIdentity credentials presented to peer during handshake
   * @param startWorking if {@code true}, a new thread is started that invokes {@link #handshake()},
   *     otherwise no new thread is started
   * @throws IOException on any I/O error
   * @throws NullPointerException if any of the input parameter is {@code null}
   */
  TrlTinTem(final String name, final Peer subLayer, final MyIdentity myIdentity, final boolean startWorking)
      throws IOException {

    // The logger and the queues of the superclass are used by both workers and by handshake().
    super(name, subLayer, myIdentity);

    // If startWorking is false, this constructor starts neither the handshake nor the two workers.
    if (startWorking) {
      new Thread(
              () -> {
                try {
                  getLogger().atDebug().log("handshake: begin");
                  handshake();
                  getLogger().atDebug().log("handshake: ok");
                  // The workers start only after handshake() returns normally, so elements given
                  // to in() wait in the queue until then. Each Thread can be started only once.
                  getThreadInput().start();
                  getThreadOutput().start();
                } catch (final CertificateException
                    | IOException
                    | InterruptedException
                    | InvalidKeySpecException
                    | TlsException e) {
                  // On failure the workers are never started, so the output worker adds nothing
                  // that out() could receive.
                  getLogger().atWarn().log("UNEXPECTED", e);
                  getLogger().atInfo().log("handshake: failed");
                  try {
                    close();
                  } catch (final IOException e1) {
                    getLogger().atError().log("UNEXPECTED", e1);
                  }
                  Thread.currentThread().interrupt();
                }
              })
          .start();
    }
  }

  /**
   * Runs the client/server handshake protocol.
   *
   * <p>Must be overridden by subclasses.
   *
   * <p>If requested, this method is started by the creator in a separate thread.
   *
   * @throws CertificateException if any of the stored certificates cannot be encoded
   * @throws IOException if any underlying I/O operation fails
   * @throws InterruptedException if any thread has interrupted the current thread. As a result, the
   *     interrupted status of the current thread is cleared when this exception is thrown
   * @throws InvalidKeySpecException if no key specification can not be retrieved
   * @throws TlsException if any performed TLS step fails
   */
  abstract void handshake()
      throws CertificateException, IOException, InterruptedException, InvalidKeySpecException,
          TlsException;

  // Does not block, because it only appends to the unbounded incoming queue. The input worker
  // sends the element later.
  @Override
  public final void in(final Alertshake in) throws IOException {
    if (in instanceof Alert) {
      getLogger().atDebug().log("in: {}", in);
    } else {
      getLogger().atTrace().log("in: {}", in);
      getLogger().atDebug().log("in: {}", in.getClass());
    }
    getInput().add(in);
  }

  // Blocks until the output worker or another caller of getOutput() adds an element.
  @Override
  public final Alertshake out() throws InterruptedException {
    final Alertshake result = getOutput().take();
    if (result instanceof Alert) {
      getLogger().atDebug().log("out: {}", result);
    } else {
      getLogger().atTrace().log("out: {}", result);
      getLogger().atDebug().log("out: {}", result.getClass());
    }
    return result;
  }

  /**
   * Getter.
   *
   * @return the <i>tunnel incoming</i> queue
   */
  final BlockingQueue<Alertshake> getInput() {
    return insInput;
  }

  /**
   * Getter.
   *
   * @return the <i>tunnel outgoing</i> queue
   * @see #insThreadOutput
   */
  final BlockingQueue<Alertshake> getOutput() {
    return insOutput;
  }

  /**
   * Getter.
   *
   * @return the <i>tunnel input worker</i> thread
   * @see #insThreadInput
   */
  @VisibleForTesting
  final Thread getThreadInput() {
    return insThreadInput;
  }

  /**
   * Getter.
   *
   * @return the <i>tunnel output worker</i> thread
   * @see #insThreadOutput
   */
  @VisibleForTesting
  final Thread getThreadOutput() {
    return insThreadOutput;
  }
}
