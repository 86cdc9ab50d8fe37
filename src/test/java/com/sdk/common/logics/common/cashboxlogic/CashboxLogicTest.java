/*
 * Runs an SDK sale against the Aria host stub, starting where the cashbox logic receives an ASAP
 * sale request. The host script answers IDLE, READ_CARD and END_TRX in that order. executeAsap
 * blocks, so it runs on its own thread while the test presents a card and idles until the response
 * is set. The test then checks what the host received and the SaleResponse built from the host's
 * ECR fields.
 */
package com.sdk.common.logics.common.cashboxlogic;

import com.sdk.common.cashbox.response.ErrorReason;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.sdk.AriaPaymentActivity;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.stub.ariahost.AriaHostStub;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A sale from the SDK's start against the stand-in host, begun behind the ASAP root pin: the
 * operation enters where the ASAP server hands it to the cashbox logic.
 */
@RunWith(RobolectricTestRunner.class)
public class CashboxLogicTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AriaHostStub host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void saleRunsIdleReadCardEndTrxAndAnswersWithTheHostsEcrFields() throws Exception {
        // A plain array of three responses, which the host hands out in order.
        host = RunSupport.host(folder, "[{\"success\":true,\"body\":[{\"CMD\":\"IDLE\",\"DETAILS\":{\"CMD_ID\":\"1\",\"OP_TIMEOUT\":\"30\"}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"READ_CARD\",\"DETAILS\":{\"CMD_ID\":\"2\",\"OP_TIMEOUT\":\"30\",\"AMT\":\"1500\",\"CURR\":\"980\",\"CTLS\":\"1\",\"FORM_ID\":\"104\"}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"END_TRX\",\"DETAILS\":{\"CMD_ID\":\"3\",\"ERR_CODE\":\"0\",\"ERR_MESSAGE\":\"APPROVED\","
                + "\"ECR\":{\"respCode\":\"00\",\"authCode\":\"123456\",\"pan\":\"4111********1111\"}}}]}]");
        AriaPaymentActivity activity = RunSupport.sdkSale(host);

        AtomicReference<Response> answer = new AtomicReference<>();
        // executeAsap blocks until the sale ends, so it runs on its own thread while this thread
        // presents the card and runs the looper.
        new Thread(() -> answer.set(StateRouter.getInstance().getCashboxLogic()
                .executeAsap(SaleRequest.getDefault(1500, 980, "1")))).start();
        // the host's READ_CARD takes the card held to the phone
        RunSupport.presentCard(activity, 10000);
        // The wait allows up to 30000 ms for the response to be set.
        assertTrue(RunSupport.idleUntil(() -> answer.get() != null, 30000));
        // The third message the host received must carry the masked PAN of the card that was
        // presented.
        assertTrue(host.received().get(2).contains("\"PAN_MASKED\":\"476173******0119\""));

        SaleResponse sale = (SaleResponse) answer.get();
        assertTrue(sale.isSuccess());
        assertEquals(ErrorReason.NO_ERROR, sale.getErrorReason());
        // The response and authorisation codes come from the host's ECR fields in END_TRX.
        assertEquals("00", sale.getRespCode());
        assertEquals("123456", sale.getAuthCode());
    }
}
