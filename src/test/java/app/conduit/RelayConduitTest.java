package app.conduit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.conduit.message.MutableBytes;
import app.crypto.DerivedCoin;
import app.crypto.ProofOfWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import standin.relay.RelayServer;
import standin.relay.StandInProduct;

@RunWith(RobolectricTestRunner.class)
public class RelayConduitTest {

    @Test
    public void messageGoesThroughRelayToProductAndAnswerComesBack() throws Exception {
        System.setProperty(IotService.DIRECTORY_HOST_PROPERTY, "127.0.0.1");
        ConduitConfig config = new ConduitConfig();
        IotService service = IotService.initialize(RuntimeEnvironment.getApplication(), config);
        try (RelayServer relay = new RelayServer(config.udpPortConduitLow, config.udpPortDirectoryLow)) {
            relay.start();
            Ccid ccid = new Ccid(ConduitConfig.WORLD_US);
            ProofOfWork pow = ProofOfWork.mine((int) (System.currentTimeMillis() / 1000), ccid);
            try (StandInProduct product = new StandInProduct(InetAddress.getLoopbackAddress(),
                    config.udpPortConduitLow, config.udpPortDirectoryLow, ccid.getValue(), pow.getWork(),
                    message -> ("pong:" + new String(message, UTF_8)).getBytes(UTF_8))) {
                product.start();
                assertTrue(product.awaitOpen(5000));

                ControllerConduit controller = service.createTransfer(ConduitConfig.WORLD_US, new DerivedCoin(new byte[322]));
                CountDownLatch ready = new CountDownLatch(1);
                controller.setReadyListener(ready::countDown);
                assertTrue(ready.await(10, SECONDS));

                CountDownLatch connected = new CountDownLatch(1);
                BlockingQueue<String> received = new LinkedBlockingQueue<>();
                SequencedMessenger messenger = new SequencedMessenger(controller, pow);
                messenger.setListener(new SequencedMessenger.MessengerListener() {
                    @Override
                    public void onClosed() {
                    }

                    @Override
                    public ResultCode onConnect() {
                        connected.countDown();
                        return ResultCode.SUCCESS;
                    }

                    @Override
                    public void onControl(int code) {
                    }

                    @Override
                    public void onDisconnect() {
                    }

                    @Override
                    public ResultCode onReceive(MutableBytes buf) {
                        received.add(new String(buf.getBytes(), UTF_8));
                        return ResultCode.SUCCESS;
                    }
                });
                assertEquals(ResultCode.SUCCESS, messenger.open(new Ccid(ccid.getValue())));
                assertTrue(connected.await(10, SECONDS));

                assertEquals(ResultCode.SUCCESS, messenger.sendMessage(new MutableBytes("ping".getBytes(UTF_8))));
                assertEquals("pong:ping", received.poll(10, SECONDS));
            }
        }
    }
}
