/*
 * Board, panel, layout, read and template calls, with boards addressed by a folder and an id. Each
 * method except watchBoard takes a Continuation as its last argument and returns Object, which is
 * the Kotlin suspend-function calling form, so Java callers must drive it as a coroutine. Panel
 * and layout edits answer with the whole board, not just the changed part.
 */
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
     * Answers summaries only; getBoard gives the full board for one id.
     */
    Object listBoards(String folder, Continuation<? super List<CloudBoardSummaryResponse>> $completion);

    Object createBoard(String folder, CloudBoardCreateRequest request, Continuation<? super CloudBoardResponse> $completion);

    Object getBoard(String folder, String id, Continuation<? super CloudBoardResponse> $completion);

    Object updateBoard(String folder, String id, CloudBoardUpdateRequest request, Continuation<? super CloudBoardResponse> $completion);

    /**
     * Deletes the board and answers with the boards left, as listBoards does.
     */
    Object deleteBoard(String folder, String id, Continuation<? super List<CloudBoardSummaryResponse>> $completion);

    /**
     * Answers with the whole updated board, so a caller can replace its copy instead of merging
     * the new panel in.
     */
    Object addPanel(String folder, String boardId, CloudPanelRequest request, Continuation<? super CloudBoardResponse> $completion);

    Object updatePanel(String folder, String boardId, String panelId, CloudPanelUpdateRequest request, Continuation<? super CloudBoardResponse> $completion);

    Object deletePanel(String folder, String boardId, String panelId, Continuation<? super CloudBoardResponse> $completion);

    /**
     * Sets the board's layout in a single request; like the panel calls, it answers with the full
     * board.
     */
    Object setLayout(String folder, String boardId, CloudBoardLayoutRequest request, Continuation<? super CloudBoardResponse> $completion);

    /**
     * Reads a saved board over {@code window}, or over its own window when that is null, while
     * readPreview reads unsaved panels given in one request.
     */
    Object readBoard(String folder, String id, CloudBoardWindow window, Continuation<? super CloudBoardReadResponse> $completion);

    Object readPreview(String folder, CloudBoardReadRequest request, Continuation<? super CloudBoardReadResponse> $completion);

    /**
     * Takes a connection instead of a folder, since the template is built from the named resources
     * of one kind in a region rather than from a stored board.
     */
    Object buildPanels(String connection,
                       String kind,
                       List<String> resources,
                       String region,
                       Continuation<? super CloudBoardTemplateResponse> $completion);

    /**
     * Not a suspend call: it returns a Flow of read results, so callers collect it to get repeated
     * reads instead of awaiting one answer.
     */
    Flow<CloudBoardReadResponse> watchBoard(String folder, String id);
}
