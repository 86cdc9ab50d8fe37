/*
 * Builds AriaCommand objects in two groups: END_TRX commands that carry an error code and message,
 * and two offline three-step flows, one for Privat and one for RZD. Each flow is a list of steps
 * linked by strings: the NO_OP step's action goes to the read-card step, that step's action goes
 * to the result step, and the result step's action goes to REINIT. A transition works only if its
 * goTo value equals the stepId set on the target step, so a step renamed in one place must be
 * renamed wherever goTo points at it. The result steps fill their Ecr fields with literal
 * percent-delimited strings rather than with values read here.
 */
package com.sdk.common.processing;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.BaseException;
import com.sdk.common.messages.aria.commands.ChoiceCommand;
import com.sdk.common.messages.aria.commands.EndTransactionCommand;
import com.sdk.common.messages.aria.commands.NoOpCommand;
import com.sdk.common.messages.aria.commands.LocalReadCardCommand;
import com.sdk.common.messages.aria.commands.RZDLocalReadCardCommand;
import com.sdk.common.messages.aria.commands.ShowFormCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.BareCommandDetails;
import com.sdk.common.messages.aria.details.EcrResultCommandDetails;
import com.sdk.common.messages.aria.details.EndTrxCommandDetails;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.messages.aria.details.LocalEcrResultCommandDetails;
import com.sdk.common.messages.aria.details.NoOpDetails;
import com.sdk.common.messages.aria.details.PlainCommandDetails;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.entities.Ecr;

import java.util.ArrayList;

public class AriaCommandFactory {
    /**
     * These constants become the flow id and flow hash of the two scenarios built in
     * buildPrivatScenario and buildRzdScenario.
     */
    public static final String PRIVAT_LOCAL_KEY = "PRIVAT_LOCAL";
    public static final String PRIVAT_HASH_KEY = "PRIVAT_HASH";
    public static final String RZD_LOCAL_KEY = "RZD_LOCAL";
    public static final String RZD_HASH_KEY = "RZD_HASH";

    /**
     * Produces the same END_TRX shape as createErrorCommand, but with the fixed code
     * ERROR_PROCESSING and a fixed text instead of values taken from an exception.
     */
    public static AriaCommand createCashboxInactiveCommand() {
        AriaCommand command = new EndTransactionCommand();
        EndTrxCommandDetails endCmd = new EndTrxCommandDetails();

        // The command name goes on the command itself, while the error code and text go on the
        // EndTrxCommandDetails attached below.
        command.setCommand("END_TRX");
        endCmd.setErrCode(ErrorCode.Code.ERROR_PROCESSING.code());
        endCmd.setErrMessage("Cashbox mod isn't activated.");

        command.setDetails(endCmd);
        return command;
    }

    public static AriaCommand createErrorCommand(BaseException error) {
        AriaCommand command = new EndTransactionCommand();
        EndTrxCommandDetails endCmd = new EndTrxCommandDetails();

        command.setCommand("END_TRX");
        // The exception and its error code must not be null, or this line throws
        // NullPointerException; a null message is passed on unchanged.
        endCmd.setErrCode(error.getErrorCode().code());
        endCmd.setErrMessage(error.getMessage());

        command.setDetails(endCmd);
        return command;
    }

    public static ExecFlowCommandDetails buildPrivatScenario() {
        ArrayList<AriaCommand> steps = new ArrayList<>();

        // The no-op step is listed first and hands over to the read-card step, which hands over to
        // the result step. The id passed to createNoOpCommand must match the stepId set in
        // createPrivatReadCardCommand.
        steps.add(createNoOpCommand("PRIVAT_LOCAL_READ_CARD"));
        steps.add(createPrivatReadCardCommand());
        steps.add(createPrivatFlowResultCommand());

        ExecFlowCommandDetails details = new ExecFlowCommandDetails();

        details.setFlowHash(PRIVAT_HASH_KEY);
        details.setFlowId(PRIVAT_LOCAL_KEY);
        // The Privat and RZD flows are both marked offline and differ only in keys, step ids and
        // the step builders they call.
        details.setOffline(true);
        details.setSteps(steps);

        return details;
    }

    public static ExecFlowCommandDetails buildRzdScenario() {
        ArrayList<AriaCommand> steps = new ArrayList<>();

        // Mirrors buildPrivatScenario step for step. The no-op step here targets
        // RZD_LOCAL_READ_CARD, the stepId set in createRzdReadCardCommand.
        steps.add(createNoOpCommand("RZD_LOCAL_READ_CARD"));
        steps.add(createRzdReadCardCommand());
        steps.add(createRzdFlowResultCommand());

        ExecFlowCommandDetails details = new ExecFlowCommandDetails();

        details.setFlowHash(RZD_HASH_KEY);
        details.setFlowId(RZD_LOCAL_KEY);
        details.setOffline(true);
        details.setSteps(steps);

        return details;
    }

    private static AriaCommand createRzdFlowResultCommand() {
        AriaCommand showFormCommand = new ShowFormCommand();
        // Unlike the Privat result step, this one is a ShowFormCommand with
        // LocalEcrResultCommandDetails. Its Ecr carries PAN hash and masked PAN in place of track
        // data, and it starts with the ERROR_OK code and a null second argument.
        LocalEcrResultCommandDetails localEcrCmdDetails = new LocalEcrResultCommandDetails(ErrorCode.Code.ERROR_OK.code(), null);
        ArrayList<AriaEntities> actions = new ArrayList<>();
        AriaEntities reinitEntity = new AriaEntities();

        Ecr ecrResult = new Ecr();

        ecrResult.setPanHash("%PAN_HASH%");
        ecrResult.setPanMasked("%PAN_MASKED%");
        ecrResult.setErrMessage("%ARIA_ERR_MESSAGE%");
        ecrResult.setErrCode("%ARIA_ERR_CODE%");
        ecrResult.setSuccess("%SUCCESS%");
        localEcrCmdDetails.setEcr(ecrResult);
        reinitEntity.setGoTo("REINIT");
        actions.add(reinitEntity);

        // Command name and stepId are the same string, and that string is the goTo target set in
        // createRzdReadCardCommand.
        showFormCommand.setCommand("RZD_LOCAL_FLOW_ECR_RESULT");
        showFormCommand.setStepId("RZD_LOCAL_FLOW_ECR_RESULT");

        showFormCommand.setDetails(localEcrCmdDetails);
        showFormCommand.setActions(actions);

        return showFormCommand;
    }

    private static AriaCommand createPrivatFlowResultCommand() {
        AriaCommand choiceCommand = new ChoiceCommand();
        // The Privat result step is a ChoiceCommand whose Ecr carries the three track placeholders
        // in place of PAN fields; like the RZD step, its only action goes to REINIT.
        EcrResultCommandDetails ecrCmdDetails = new EcrResultCommandDetails(ErrorCode.Code.ERROR_OK.code(), null);
        ArrayList<AriaEntities> actions = new ArrayList<>();
        AriaEntities reinitEntity = new AriaEntities();

        Ecr ecrResult = new Ecr();

        ecrResult.setTrack1("%track1%");
        ecrResult.setTrack2("%track2%");
        ecrResult.setTrack3("%track3%");
        ecrResult.setErrMessage("%ARIA_ERR_MESSAGE%");
        ecrResult.setErrCode("%ARIA_ERR_CODE%");
        ecrResult.setSuccess("%SUCCESS%");
        ecrCmdDetails.setEcr(ecrResult);
        reinitEntity.setGoTo("REINIT");
        actions.add(reinitEntity);

        choiceCommand.setCommand("PRIVAT_LOCAL_FLOW_ECR_RESULT");
        choiceCommand.setStepId("PRIVAT_LOCAL_FLOW_ECR_RESULT");
        choiceCommand.setDetails(ecrCmdDetails);
        choiceCommand.setActions(actions);

        return choiceCommand;
    }

    private static AriaCommand createPrivatReadCardCommand() {
        AriaCommand privatCommand = new LocalReadCardCommand();
        PlainCommandDetails privatCmdDetails = new PlainCommandDetails();
        ArrayList<AriaEntities> actions = new ArrayList<>();
        AriaEntities ecrResultEntity = new AriaEntities();

        // This goTo must equal the stepId set in createPrivatFlowResultCommand, or the read-card
        // step leads nowhere.
        ecrResultEntity.setGoTo("PRIVAT_LOCAL_FLOW_ECR_RESULT");
        actions.add(ecrResultEntity);

        privatCommand.setCommand("PRIVAT_LOCAL_READ_CARD");
        privatCommand.setStepId("PRIVAT_LOCAL_READ_CARD");

        privatCommand.setActions(actions);
        privatCommand.setDetails(privatCmdDetails);

        return privatCommand;
    }

    private static AriaCommand createRzdReadCardCommand() {
        AriaCommand rzdCommand = new RZDLocalReadCardCommand();
        // The RZD read step uses BareCommandDetails, while the Privat read step uses
        // PlainCommandDetails; both are attached without setting any of their fields.
        BareCommandDetails rzdCmdDetails = new BareCommandDetails();
        ArrayList<AriaEntities> actions = new ArrayList<>();
        AriaEntities ecrResultEntity = new AriaEntities();

        ecrResultEntity.setGoTo("RZD_LOCAL_FLOW_ECR_RESULT");
        actions.add(ecrResultEntity);

        rzdCommand.setCommand("RZD_LOCAL_READ_CARD");
        rzdCommand.setStepId("RZD_LOCAL_READ_CARD");

        rzdCommand.setActions(actions);
        rzdCommand.setDetails(rzdCmdDetails);

        return rzdCommand;
    }

    /**
     * Shared by both scenarios; its single action goes on to the scenario's read-card step.
     */
    private static AriaCommand createNoOpCommand(String readCardStep) {
        AriaCommand noOpCommand = new NoOpCommand();
        NoOpDetails noOpDetails = new NoOpDetails();
        ArrayList<AriaEntities> actions = new ArrayList<>();
        AriaEntities readCardEntity = new AriaEntities();

        readCardEntity.setGoTo(readCardStep);
        actions.add(readCardEntity);

        // Both scenarios give their no-op step the same id, NO_OP; this is no clash because each
        // scenario builds its own step list.
        noOpCommand.setCommand("NO_OP");
        noOpCommand.setStepId("NO_OP");

        noOpCommand.setActions(actions);
        noOpCommand.setDetails(noOpDetails);

        return noOpCommand;
    }
}
