package app.cloud;

import com.altatix.client.request.cloud.board.CloudBoardCreateRequest;
import com.altatix.client.request.cloud.board.CloudBoardLayoutRequest;
import com.altatix.client.request.cloud.board.CloudBoardReadRequest;
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest;
import com.altatix.client.request.cloud.board.CloudBoardWindow;
import com.altatix.client.request.cloud.board.CloudPanelRequest;
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest;
import com.altatix.client.response.cloud.board.CloudBoardReadResponse;
import com.altatix.client.response.cloud.board.CloudBoardResponse;
import com.altatix.client.response.cloud.board.CloudBoardSummaryResponse;
import com.altatix.client.response.cloud.board.CloudBoardTemplateResponse;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Cloud board (dashboard) operations: boards, panels, layout, reads and templates.
 */
public interface CloudBoardApi {

    /**
     * Every Object-returning method here is a suspending call in Kotlin continuation form. The
     * result reaches $completion, and the returned Object is either that result or the coroutine
     * suspension marker.
     */
    Object listBoards(String account, Continuation<? super List<CloudBoardSummaryResponse>> $completion);

    Object createBoard(String account, CloudBoardCreateRequest request, Continuation<? super CloudBoardResponse> $completion);

    Object getBoard(String account, String boardName, Continuation<? super CloudBoardResponse> $completion);

    Object updateBoard(String account, String boardName, CloudBoardUpdateRequest request, Continuation<? super CloudBoardResponse> $completion);

    /**
     * Same result type as listBoards, with an extra region argument.
     */
    Object listBoardSummaries(String account, String region, Continuation<? super List<CloudBoardSummaryResponse>> $completion);

    Object createPanel(String account, String boardName, CloudPanelRequest request, Continuation<? super CloudBoardResponse> $completion);

    Object updatePanel(String account, String boardName, String panelId, CloudPanelUpdateRequest request, Continuation<? super CloudBoardResponse> $completion);

    Object copyBoard(String account, String boardName, String targetName, Continuation<? super CloudBoardResponse> $completion);

    Object updateLayout(String account, String boardName, CloudBoardLayoutRequest request, Continuation<? super CloudBoardResponse> $completion);

    /**
     * Addresses the board by name plus a window, while readBoard takes everything in one request.
     */
    Object readWindow(String account, String boardName, CloudBoardWindow window, Continuation<? super CloudBoardReadResponse> $completion);

    Object readBoard(String account, CloudBoardReadRequest request, Continuation<? super CloudBoardReadResponse> $completion);

    Object buildTemplate(String account,
                         String boardName,
                         List<String> panelIds,
                         String templateName,
                         Continuation<? super CloudBoardTemplateResponse> $completion);

    /**
     * Returns a Flow instead of suspending, so callers collect it to receive successive reads of
     * the board.
     */
    Flow<CloudBoardReadResponse> watchBoard(String account, String boardName);
}
