package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GetIdRequest;
import com.cyritro.gattoip.packet.GetIdResponse;
import com.cyritro.gattoip.packet.P_GoIPPacker;
import com.cyritro.gattoip.packet.P_ResponseFactory;
import com.cyritro.gattoip.packet.ReadListener;
import com.cyritro.gattoip.packet.ReadRequest;
import com.cyritro.gattoip.packet.ReadResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.product.AccessoryDatabase;
import standin.product.ProductLink;
import standin.product.SimBleProduct;
import standin.product.StandInProduct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoIPPairingTest
{
	private SimBleProduct m_ble;

	private static GoIPManager manager()
	{
		final GoIPManagerConfig config = new GoIPManagerConfig();
		config.unitTest = true;
		config.useIot = false;
		config.loggingEnabled = false;
		return GoIPManager.get(RuntimeEnvironment.getApplication(), config);
	}

	@After
	public void tearDown()
	{
		if (m_ble != null)
			m_ble.unregister();
	}

	@Test
	public void getIdRequestIsEncodedAndItsResponseParsed() throws Exception
	{
		manager();
		final StandInProduct product = new StandInProduct("Switch", "0A:1B:2C:3D:4E:5F", "000-99-000", "switch", "1.0.0");
		final ByteArrayOutputStream answer = new ByteArrayOutputStream();
		final ProductLink link = product.newLink((data, unsolicited) -> answer.write(data, 0, data.length));

		final byte[] request = new GetIdRequest().buildPacket(null);
		// "GIP1", the total length 14, type 1 (command), a sequence, no multipart, command 1
		assertArrayEquals(new byte[] { (byte) 0xCE, 0x47, 0x49, 0x50, 0x31, (byte) 0xCE, 0, 0, 0, 14, 1 }, Arrays.copyOf(request, 11));
		assertEquals(14, request.length);
		assertEquals((byte) 0xC2, request[12]);
		assertEquals(1, request[13]);

		link.receive(request);
		final GetIdResponse response = P_ResponseFactory.newGetIdResponse(answer.toByteArray());
		assertTrue(response.wasSuccess());
		assertEquals(2, response.getType());
		assertEquals("0A:1B:2C:3D:4E:5F", response.pairingId());
	}

	@Test
	public void uint8FromOneTwentyEightUpIsPacked() throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final P_GoIPPacker packer = new P_GoIPPacker.GoIPPackerConfig().newPacker(out);
		packer.packUint8((byte) 200);
		packer.flush();
		assertArrayEquals(new byte[] { (byte) 0xCC, (byte) 200 }, out.toByteArray());
	}

	@Test
	public void anUntimedScanKeepsRunningPastAnEarlierTimedScansLength()
	{
		final GoIPManager manager = manager();
		manager.startScan(50L, null, GoIPTransportType.BLE);
		manager.startScan(GoIPTransportType.BLE);
		manager.scanMgr().onUpdate(System.currentTimeMillis() + 1000);
		assertTrue(manager.is(GoIPManagerState.SCANNING_BLE));
		manager.stopScan();
		assertFalse(manager.is(GoIPManagerState.SCANNING_BLE));
	}

	private static void awaitInitialized(GoIPDevice device) throws InterruptedException
	{
		final long deadline = System.currentTimeMillis() + 30000;
		while (!device.is(GoIPDeviceState.INITIALIZED) && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertTrue("device not initialized: " + device, device.is(GoIPDeviceState.INITIALIZED));
	}

	/**
	 * An encrypted read goes to the product and its encrypted answer comes back (the product
	 * answers reads only on a connection whose session pair-verify keyed).
	 */
	private static String readFirmware(GoIPDevice device, StandInProduct product) throws InterruptedException
	{
		final AccessoryDatabase.Characteristic firmware = product.database().find(StandInProduct.CHAR_FIRMWARE_REVISION);
		final AtomicReference<ReadResponse> read = new AtomicReference<>();
		final CountDownLatch latch = new CountDownLatch(1);
		device.send(new ReadRequest(AccessoryDatabase.AID, firmware.iid), (ReadListener) e -> { read.set(e); latch.countDown(); });
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		assertTrue(read.get().wasSuccess());
		return read.get().getValue_string(firmware.iid);
	}

	@Test
	public void aDroppedConnectionReconnectsWithPairVerifyOnly() throws Exception
	{
		final GoIPManager manager = manager();
		final StandInProduct product = new StandInProduct("Switch", "12:34:56:78:9A:BC", "000-99-000", "switch", "2.4.1");
		m_ble = new SimBleProduct(product, new byte[] { 1 }).register();
		final String pairingId = product.pairingId();
		manager.keyStore().removePairingKeys(pairingId);

		// Found over BLE and paired (pair-setup, pair-verify) as every setup does.
		assertTrue(manager.startScan_Ble());
		final long scanDeadline = System.currentTimeMillis() + 10000;
		while (manager.getDevice(pairingId).isNull() && System.currentTimeMillis() < scanDeadline)
			Thread.sleep(20);
		manager.stopScan();
		final GoIPDevice device = manager.getDevice(pairingId);
		assertEquals(MethodResult.SUCCESS, device.connect(e -> {}));
		awaitInitialized(device);

		// The product drops the connection: the device reconnects with pair-verify only (no second
		// controller) and a new session.
		m_ble.dropConnection();
		final long deadline = System.currentTimeMillis() + 20000;
		while ((product.sessionCount() < 2 || !device.is(GoIPDeviceState.INITIALIZED) || device.is(GoIPDeviceState.RECONNECTING)) && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertEquals(2, product.sessionCount());
		assertEquals(1, product.controllerCount());
		assertEquals("2.4.1", readFirmware(device, product));
	}
}
