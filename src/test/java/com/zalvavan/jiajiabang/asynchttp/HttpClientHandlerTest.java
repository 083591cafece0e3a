/*
 * Feeds raw reply bodies and exceptions into an HttpClientHandler subclass whose handleMessage
 * only stores the message it is given in the received field, then checks the result code, cursors,
 * message text and parsed rows. Each handler() call builds a new handler over a new
 * TalkListEntity, so every handled reply overwrites received before the next assertions read it.
 */
package com.zalvavan.jiajiabang.asynchttp;

import static org.junit.Assert.assertEquals;

import com.zalvavan.jiajiabang.models.TalkListEntity;

import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply envelope {code, data[], previousCursor, nextCursor, error} as every API screen reads it. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientHandlerTest {

	private HttpHandlerMessageBaseEntity received;

	private HttpClientHandler<TalkListEntity> handler() {
		return new HttpClientHandler<TalkListEntity>(new TalkListEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				received = message;
			}
		};
	}

	@Test
	public void rowsAreParsedIntoNewEntitiesByFieldName() throws Exception {
		// The second row has no createTime, image or hitNu keys, and the assertions below expect
		// it to parse with createTime left null; hitNu arrives as the string "2" but reads back as
		// the number 2.
		handler().handleSuccessMessage(200, "{\"code\":200,\"previousCursor\":1,\"nextCursor\":3,\"error\":\"\",\"data\":["
				+ "{\"talkId\":7,\"nickname\":\"阿明\",\"hitNu\":\"2\",\"createTime\":{\"time\":1000},\"image\":[{\"imageName\":\"a.jpg\"}]},"
				+ "{\"talkId\":8,\"nickname\":\"小红\"}]}");
		assertEquals(200, received.getResultCode());
		assertEquals(1, received.getPreviousCursor());
		assertEquals(3, received.getNextCursor());
		assertEquals(2, received.getData().size());
		TalkListEntity first = (TalkListEntity) received.getData().get(0);
		assertEquals(7, first.getTalkId());
		assertEquals("阿明", first.getNickname());
		assertEquals(2, first.getHitNu());
		assertEquals(1000, first.getCreateTime().getLong("time"));
		assertEquals("a.jpg", first.getImage().getJSONObject(0).getString("imageName"));
		TalkListEntity second = (TalkListEntity) received.getData().get(1);
		assertEquals(8, second.getTalkId());
		assertEquals(null, second.getCreateTime());
	}

	@Test
	public void errorCodesAndBrokenRepliesKeepTheirMessage() {
		handler().handleSuccessMessage(200, "{\"code\":20015,\"data\":[],\"previousCursor\":0,\"nextCursor\":0,\"error\":\"该手机号已注册\"}");
		assertEquals(20015, received.getResultCode());
		assertEquals("该手机号已注册", received.getResultMsg());
		assertEquals(0, received.getData().size());

		// A body that is not JSON is expected to come back as code 500 with the format-error
		// message, not as a thrown exception.
		handler().handleSuccessMessage(200, "<html>502</html>");
		assertEquals(500, received.getResultCode());
		assertEquals("数据解析格式错误!", received.getResultMsg());

		// Failures are told apart by exception type: UnknownHostException is expected to give 404,
		// and any other IOException such as a reset gives 400 with the network-error message.
		handler().handleFailureMessage(new UnknownHostException("x"), null);
		assertEquals(404, received.getResultCode());
		handler().handleFailureMessage(new java.io.IOException("reset"), null);
		assertEquals(400, received.getResultCode());
		assertEquals("网络错误,请稍后再试!", received.getResultMsg());
	}
}
