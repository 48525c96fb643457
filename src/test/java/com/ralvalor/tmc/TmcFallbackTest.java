package com.ralvalor.tmc;

import static com.ralvalor.tmc.TMCAPITest.ascii;
import static com.ralvalor.tmc.TMCAPITest.await;
import static com.ralvalor.tmc.TMCAPITest.bytes;
import static com.ralvalor.tmc.TMCAPITest.create;
import static com.ralvalor.tmc.TMCAPITest.reset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.covercard.CardManager;
import com.ralvalor.tmcjar.CommonUtils;
import com.ralvalor.tmcjar.SecureSmsClient;
import com.ralvalor.tmcjar.SmsDataChannel;
import com.ralvalor.tmcjar.TelephonyApduChannel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import simcard.PrimaryApplet;
import simcard.SecondaryApplet;
import simcard.SimCard;

/**
 * The fallback to TmcCardService, then TMCAPITest's checks on that path: the card has no primary
 * applet, so TMCAPI opens TmcCardService, whose CardManager talks to the secondary applet through JCard and OMAPI. The
 * driver names key files by their second id byte, so key files here are 00xx.
 */
@RunWith(RobolectricTestRunner.class)
public class TmcFallbackTest {

	TMCAPI api;
	final boolean[] supported = new boolean[1];

	@Before
	public void open() throws Exception {
		SimCard.install(PrimaryApplet.AID, null);
		SimCard.install(SecondaryApplet.AID, SecondaryApplet.newCard());
		reset();
		api = new TMCAPI();
		api.OpenSEService(RuntimeEnvironment.getApplication(), ok -> supported[0] = ok);
		await(() -> supported[0]);
	}

	@After
	public void close() throws Exception {
		api.CloseSEService();
		reset();
		SimCard.install(PrimaryApplet.AID, PrimaryApplet.newCard());
		SimCard.install(SecondaryApplet.AID, SecondaryApplet.newCard());
	}

	@Test
	public void fallsBackAndCallsBack() throws Exception {
		assertEquals("High Speed 1", api.GetOtiType());
		api.SetLogFlag(true);
		assertTrue(CommonUtils.printLog);
		api.SetLogFlag(false);
		assertFalse(CommonUtils.printLog);
		byte[] random = new byte[8];
		assertEquals(0, api.GenRandom(8, random));
		api.CloseSEService();
		assertEquals(-2, api.GenRandom(8, random));

		// With neither applet the telephony, OMAPI and SIM-SMS channels all fail in turn.
		SimCard.install(SecondaryApplet.AID, null);
		assertFalse(reopen());
	}

	/** Opens the service again and waits for its answer: whether a channel opened. */
	boolean reopen() throws InterruptedException {
		boolean[] answered = new boolean[1];
		api.OpenSEService(RuntimeEnvironment.getApplication(), ok -> {
			supported[0] = ok;
			answered[0] = true;
		});
		await(() -> answered[0]);
		return supported[0];
	}

	@Test
	public void pins() {
		TMCAPITest.pins(api);
	}

	@Test
	public void devInfoRandom() {
		XDJA_DEVINFO dev = new XDJA_DEVINFO();
		assertEquals(0, api.GetDevInfo(dev));
		assertTrue(new String(dev.cardid).matches("[0-9A-F]{32}"));
		assertEquals("COS 2.0 secondary stand-in", new String(dev.cosver).trim());
		assertEquals(0x0601, dev.cardtype);
		byte[] a = new byte[300];
		assertEquals(0, api.GenRandom(300, a));
		assertNotEquals(0, a[299] | a[298] | a[297] | a[296]);
	}

	@Test
	public void filesAndCertificates() {
		TMCAPITest.files(api);
	}

	@Test
	public void keyStorage() throws Exception {
		byte[] pub = {0x00, 0x21};
		byte[] pri = {0x00, 0x22};
		byte[] sm2Pub = {0x00, 0x31};
		byte[] sm2Pri = {0x00, 0x32};
		assertEquals(0, create(api, pub, 2, 0x200));
		assertEquals(0, create(api, pri, 3, 0x400));
		assertEquals(0, create(api, sm2Pub, 2, 0x44));
		assertEquals(0, create(api, sm2Pri, 3, 0x22));
		TMCAPITest.keyStorage(api, pub, pri, sm2Pub, sm2Pri);
	}

	/** 2048 bits: the input goes to the card in blocks, the result comes back in two envelope answers. */
	@Test
	public void rsaOnCard() throws Exception {
		byte[] pub = {0x00, 0x21};
		byte[] pri = {0x00, 0x22};
		assertEquals(0, create(api, pub, 2, 0x200));
		assertEquals(0, create(api, pri, 3, 0x400));
		TMCAPITest.rsaOnCard(api, pub, pri, 2048);
	}

	@Test
	public void sm2() throws Exception {
		byte[] pub = {0x00, 0x31};
		byte[] pri = {0x00, 0x32};
		assertEquals(0, create(api, pub, 2, 0x44));
		assertEquals(0, create(api, pri, 3, 0x22));
		TMCAPITest.sm2OnCard(api, pub, pri);
	}

	@Test
	public void sm1Sm4() {
		TMCAPITest.symmetric(api);
		assertEquals(-12, api.SM1KEY(new byte[16], new byte[32], 20, 1, new byte[32], null));
	}

	/** SM4 keeps the card's key while SM1 on another thread loads it (here held up at the card's lock). */
	@Test
	public void sm4KeepsKeyWhileSm1LoadsIt() throws Exception {
		byte[] data = bytes(16);
		byte[] enc = new byte[16];
		byte[] soft = new byte[16];
		byte[] cardKey = new byte[16];
		int[] len = new int[1];
		assertEquals(0, api.ReadFile(new byte[] {0x00, 0x08}, 100, 16, cardKey));
		assertEquals(0, api.SM4KEY(cardKey, data, 16, 1, soft, null));
		assertEquals(0, api.SM4(data, 16, 1, enc, len, (byte) 8, null));
		Field field = CardManager.class.getDeclaredField("lock");
		field.setAccessible(true);
		Lock lock = (Lock) field.get(null);
		Thread sm1 = new Thread(() -> api.SM1(data, 16, 1, new byte[16], (byte) 8, null));
		lock.lock();
		try {
			sm1.start();
			await(() -> sm1.getState() == Thread.State.WAITING);
			assertEquals(0, api.SM4(data, 16, 1, enc, len, (byte) 8, null));
		} finally {
			lock.unlock();
		}
		sm1.join();
		assertArrayEquals(soft, enc);
	}

	@Test
	public void containers() {
		TMCAPITest.containers(api);
	}

	@Test
	public void sm3Transmit() {
		byte[] digest = new byte[32];
		assertEquals(0, api.SM3(ascii("abc"), 3, digest));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(digest));
		byte[] response = new byte[64];
		int[] len = new int[1];
		assertEquals(0, api.Transmit(Hex.decode("0084000010"), 5, response, len));
		assertEquals(16, len[0]);
		assertEquals(-20, api.Transmit(Hex.decode("00A4000002FFFF"), 7, response, len));
	}

	/** The channel refuses an answer whose checksum does not match (here each answer of 8 data bytes). */
	@Test
	public void answerWithWrongChecksumRefused() throws Exception {
		Supplier<SimCard.Applet> card = SecondaryApplet.newCard();
		SimCard.install(SecondaryApplet.AID, () -> {
			SimCard.Applet applet = card.get();
			return apdu -> {
				byte[] answer = applet.transmit(apdu);
				answer[answer.length - 3] ^= apdu[3] != 0 && answer.length == 13 ? 1 : 0;
				return answer;
			};
		});
		supported[0] = false;
		api.OpenSEService(RuntimeEnvironment.getApplication(), ok -> supported[0] = ok);
		await(() -> supported[0]);
		assertEquals(-2, api.GenRandom(8, new byte[8]));
		assertEquals(0, api.GenRandom(9, new byte[9]));
	}

	/** No answer to a command, or a 63xx answer whose rest fails or is a bare status word: refused, not a crash. */
	@Test
	public void missingAnswerRefused() throws Exception {
		int[] fault = new int[1];
		Supplier<SimCard.Applet> card = SecondaryApplet.newCard();
		SimCard.install(SecondaryApplet.AID, () -> {
			SimCard.Applet applet = card.get();
			return apdu -> {
				boolean command = apdu[1] == (byte) 0xE0 && apdu[3] != 0;
				if (fault[0] == 1 && command || fault[0] == 2 && apdu[1] == (byte) 0xE2) {
					throw new IOException("no answer");
				}
				byte[] answer = fault[0] == 3 && apdu[1] == (byte) 0xE2 ? Hex.decode("9000") : applet.transmit(apdu);
				if (fault[0] > 1 && command) {
					answer[answer.length - 2] = 0x63;
				}
				return answer;
			};
		});
		assertTrue(reopen());
		for (fault[0] = 1; fault[0] <= 3; fault[0]++) {
			assertEquals(-2, api.GenRandom(8, new byte[8]));
		}
	}

	/** The telephony channel gives null when a transmit gives nothing or a 63xx answer's rest is a bare status word. */
	@Test
	public void telephonyChannelWithoutAnswer() {
		ArrayDeque<byte[]> answers = new ArrayDeque<>();
		TelephonyApduChannel channel = new TelephonyApduChannel(RuntimeEnvironment.getApplication(), SecondaryApplet.AID, null) {
			{
				opened = true;
			}

			@Override
			public byte[] transmitApdu(byte[] apdu) {
				return answers.poll();
			}
		};
		assertNull(channel.transmitWithLe(Hex.decode("0084000008")));
		answers.add(Hex.decode("6300"));
		answers.add(Hex.decode("9000"));
		assertNull(channel.sendSecure((byte) 2, (byte) 1, new byte[8]));
	}

	/** With the OMAPI and SIM-SMS channels off, the failed telephony channel leaves none: the caller hears so. */
	@Test
	public void noChannelLeftReported() throws Exception {
		api.CloseSEService();
		SecureSmsClient.allowPrimary = false;
		SecureSmsClient.allowLegacy = false;
		try {
			assertFalse(reopen());
		} finally {
			SecureSmsClient.allowPrimary = true;
			SecureSmsClient.allowLegacy = true;
		}
	}

	/** SIM-SMS channel: 130 bytes go in one frame that says one; an unanswered session opening gives null. */
	@Test
	public void smsChannelFrames() throws Exception {
		List<byte[]> frames = new ArrayList<>();
		boolean[] answered = new boolean[1];
		SmsDataChannel sms = new SmsDataChannel(RuntimeEnvironment.getApplication(), ok -> answered[0] = true) {
			@Override
			public boolean updateMessage(byte[] message) {
				frames.add(message);
				return true;
			}
		};
		await(() -> answered[0]);
		frames.clear();
		assertNull(sms.sendData((byte) 2, (byte) 0, new byte[130]));
		assertEquals(1, frames.size());
		assertEquals(1, frames.get(0)[5]);
		assertNull(sms.sendData((byte) 2, (byte) 1, new byte[8]));
	}
}
