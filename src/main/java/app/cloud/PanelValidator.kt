/*
 * Validates cloud board input. validatePanel looks at the panel spec's subtype and returns a
 * message, or null when the spec is fine, and requirePanel turns that message into a 400
 * ApiStatusException. The board name, title, view, panel count and geometry checks throw directly.
 * Connections map a connection name to a provider, and that provider picks the PanelRules and the
 * SignalRegistry signals a metrics or breakdown panel may name. The window helpers turn a board
 * window into a Window, defaulting to the last hour.
 */
package app.cloud

import app.cloud.CloudBoardService.Companion.LAYOUT_COLS
import com.altatix.client.request.cloud.board.BreakdownPanelSpec
import com.altatix.client.request.cloud.board.BrowsePanelSpec
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.CloudPanelSpec
import com.altatix.client.request.cloud.board.KubePanelSpec
import com.altatix.client.request.cloud.board.LogsPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.request.cloud.board.NotePanelSpec
import com.altatix.client.request.cloud.board.ObservePanelSpec
import com.altatix.cloud.board.PanelRules
import com.altatix.cloud.metrics.Window
import java.time.Instant

/**
 * Checks board and panel specs against the connections the board can reach and the
 * bounds a board keeps. A check answers with a sentence saying what is wrong, or null
 * when the spec is fine.
 */
internal object PanelValidator {

  /**
   * The views validatePanelView accepts; its error message lists them in this set's order.
   */
  private val panelViews = setOf("line", "bar", "number", "table", "status")

  fun validatePanel(spec: CloudPanelSpec, connections: Map<String, String>): String? {
    // Each branch that reads a connection runs this check first. The later connections.getValue
    // calls therefore only run once the name is in the map, and cannot miss.
    fun inScope(connection: String): String? =
      when {
        connection.isBlank() -> "Say which connection the panel reads with."
        connection !in connections -> "There is no connection $connection: it was removed, or never made. Connect it again in Cloud."
        else -> null
      }

    return when (spec) {
      is LogsPanelSpec -> {
        // An empty group list is rejected only when the provider's rules carry a logGroups
        // message, and that message is itself returned as the error.
        inScope(spec.connection)
          ?: if (spec.groups.isEmpty() && panelRules(connections.getValue(spec.connection)).logGroups != null) {
            panelRules(connections.getValue(spec.connection)).logGroups
          } else if (spec.groups.size > 20) {
            "A logs panel reads 20 log groups at most; it names ${spec.groups.size}."
          } else if (spec.groups.any { it.isBlank() }) {
            "A log group's name is empty."
          } else null
      }

      is BreakdownPanelSpec -> {
        // spec.of picks what is broken down; "resources" needs nothing beyond a valid connection.
        inScope(spec.connection) ?: when (spec.of) {
          "logs" -> if (spec.logs == null) "A breakdown of logs needs logs: their groups." else null
          "resources" -> null
          "metrics" -> {
            val metrics = spec.metrics
            val provider = connections.getValue(spec.connection)
            when {
              metrics == null -> "A breakdown of metrics needs metrics: signals and resources."
              // Any one of signals, group or raw metric is enough. When signals are given, the
              // first one with no registry entry, or with an entry of another provider, produces
              // the message.
              metrics.signals.isEmpty() && metrics.group == null && metrics.metric == null ->
                "A breakdown of metrics needs signals, a group or a raw metric."
              else -> metrics.signals.firstOrNull { SignalRegistry.findById(it)?.provider != provider }
                ?.let { noSignalMessage(it, provider) }
            }
          }
          else -> "A breakdown is of resources, logs or metrics, not ${spec.of}."
        }
      }

      is ObservePanelSpec -> {
        // An observe panel reads no connection, so it is not checked against the map; either a
        // capture or a service is enough.
        when {
          spec.capture.isNullOrBlank() && spec.service.isNullOrBlank() ->
            "Say which trace capture or service the panel shows."
          else -> null
        }
      }

      is KubePanelSpec -> {
        // A kube panel is not checked against connections either; only blankness of its context
        // and list is checked.
        when {
          spec.context.isBlank() -> "Say which kubeconfig context the panel reads."
          spec.list.isBlank() -> "Say which Kubernetes objects the panel lists: pods, deployments."
          else -> null
        }
      }

      is BrowsePanelSpec -> {
        inScope(spec.connection) ?: when {
          spec.service.isBlank() -> "Say which service the resource is of: sqs, rds, ecs."
          spec.resource.isBlank() -> "Say which resource to open: its id, as the inventory gave it."
          else -> null
        }
      }

      is NotePanelSpec -> {
        when {
          spec.text.isBlank() -> "A note needs words."
          spec.text.length > 10000 ->
            "A note holds 10000 characters at most; this one has ${spec.text.length}."
          else -> null
        }
      }

      is MetricsPanelSpec -> {
        // run keeps the provider lookup behind inScope, so getValue only runs for a connection
        // that exists.
        inScope(spec.connection) ?: run {
          val provider = connections.getValue(spec.connection)
          checkMetricPanel(spec, provider)
        }
      }
    }
  }

  /** Throws when the panel cannot read what it is asked to. */
  fun requirePanel(spec: CloudPanelSpec, connections: Map<String, String>) {
    // Ends the request with status 400 and the validator's sentence when the spec is invalid.
    validatePanel(spec, connections)?.let { throw ApiStatusException(400, it) }
  }

  /**
   * The window a board reads: its span, else its range, else the last hour when it
   * names neither.
   */
  fun resolveWindow(window: CloudBoardWindow?, now: Instant): Window =
    Window
      .fromRange(
        last = window?.last ?: (if (window?.from == null) "1h" else null),
        from = fromTime(window),
        to = toTime(window),
        now = now,
      )

  /** Normalizes a board window: a trimmed span or a range, never both, the last hour by default. */
  fun normalizeWindow(window: CloudBoardWindow?, now: Instant): CloudBoardWindow {
    // The result is discarded; only a failure raised while resolving can affect this call.
    resolveWindow(window, now)
    // For example, last " 15m " with no from becomes "15m". When from is set, last is dropped and
    // to is kept. A to without a from is dropped.
    return when {
      window == null || (window.last == null && window.from == null) ->
        CloudBoardWindow(last = "1h")
      else -> CloudBoardWindow(
        last = window.last?.trim()?.takeIf { window.from == null },
        from = window.from,
        to = window.to.takeIf { window.from != null },
      )
    }
  }

  /** The start a window holds, as an ISO-8601 instant. */
  fun fromTime(window: CloudBoardWindow?): String? =
    window?.from?.let { java.time.Instant.ofEpochMilli(it).toString() }

  /** The end a window holds, as an ISO-8601 instant, or `null` when it has no start or no end. */
  fun toTime(window: CloudBoardWindow?): String? =
    window?.from?.let { from ->
      window.to?.let { java.time.Instant.ofEpochMilli(it).toString() }
    }

  /**
   * Returns the trimmed name for the caller to keep; a name of only spaces counts as empty.
   */
  fun validateBoardName(name: String): String {
    val trimmed = name.trim()
    if (trimmed.isEmpty()) throw ApiStatusException(400, "Give the board a name.")
    if (trimmed.length > 200) throw ApiStatusException(400, "A name is 200 characters at most.")
    return trimmed
  }

  /**
   * Unlike a board name, a title may be empty after trimming.
   */
  fun validatePanelTitle(title: String): String {
    val trimmed = title.trim()
    if (trimmed.length > 200) throw ApiStatusException(400, "A panel's title is 200 characters at most.")
    return trimmed
  }

  fun validatePanelView(view: String): String {
    if (view !in panelViews) {
      throw ApiStatusException(400, "A panel is drawn as ${panelViews.joinToString()}, not $view.")
    }
    return view
  }

  /**
   * count is the total the board would hold, so 48 passes and 49 throws.
   */
  fun checkPanelCount(count: Int) {
    if (count > 48) {
      throw ApiStatusException(400, "A board holds 48 panels at most; this one would have $count. Make a second board.")
    }
  }

  fun checkGeometry(x: Int, y: Int, width: Int, height: Int) {
    // x is a zero-based column, and the right edge x + width may not pass LAYOUT_COLS. With 12
    // columns, x 8 and width 4 fit, while x 9 and width 4 do not.
    if (width !in 1..LAYOUT_COLS || x !in 0 until LAYOUT_COLS || x + width > LAYOUT_COLS) {
      throw ApiStatusException(400, "A panel sits within the 12 columns: x $x and width $width do not.")
    }
    // y is bounded by a fixed 2304, which equals 48 × 48, not by a layout constant.
    if (height !in 1..48 || y !in 0..2304) {
      throw ApiStatusException(400, "A panel is 1 to 48 rows high, at a row from 0: y $y and height $height are not.")
    }
  }

  private fun checkMetricPanel(spec: MetricsPanelSpec, provider: String): String? {
    // A raw metric returns before any signal or resource check, so it needs no resources.
    val metric = spec.metric
    if (metric != null) {
      val rules = panelRules(provider)
      return when {
        metric.isBlank() -> "A raw metric needs its name."
        spec.signals.isNotEmpty() -> "A panel charts named signals or one raw metric, not both."
        // When the provider's rules carry a rawMetricNamespace message, a missing namespace
        // returns that message as the error.
        rules.rawMetricNamespace != null && spec.namespace.isNullOrBlank() -> rules.rawMetricNamespace
        else -> null
      }
    }
    // Reached only when there is no raw metric, so a panel without signals has nothing to chart.
    if (spec.signals.isEmpty()) return "Name the signals to chart (sqs.visible), or one raw metric."
    // Every signal a panel charts belongs to its connection's provider.
    spec.signals.firstOrNull { SignalRegistry.findById(it)?.provider != provider }
      ?.let { return noSignalMessage(it, provider) }
    // An empty list and any blank name are rejected alike.
    if (spec.resources.isEmpty() || spec.resources.any { it.isBlank() }) {
      return "Name the resources to chart, as the metric names them: orders, orders-db."
    }
    if (spec.resources.size > 20) {
      return "A panel charts 20 resources at most; it names ${spec.resources.size}. Split them over two panels."
    }
    // This counts distinct pairs: 3 signals over 20 resources make 60 and pass, while 4 over 20
    // make 80 and fail. The message reports the raw list sizes, which differ from these when names
    // repeat.
    val lines = spec.signals.distinct().size * spec.resources.distinct().size
    if (lines > 60) {
      return "A panel draws 60 lines at most; ${spec.signals.size} signals of ${spec.resources.size} resources would draw $lines."
    }
    return null
  }

  private fun panelRules(provider: String): PanelRules = ProviderRegistry.factsFor(provider).panels

  /**
   * Names the provider by its label and lists the signals SignalRegistry summarizes for it.
   */
  private fun noSignalMessage(signal: String, provider: String): String =
    "There is no ${ProviderRegistry.labelFor(provider)} signal $signal. Signals: ${SignalRegistry.summarize(provider)}."
}
