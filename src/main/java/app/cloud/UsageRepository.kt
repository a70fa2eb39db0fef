/*
 * Stores cloud usage pulls in SQLite tables through Exposed and reads them back for a list of
 * connection ids. Each public method opens a read or write on the database and passes the
 * JdbcTransaction it receives to a private helper that does the table work. Writes follow a pull's
 * life: savePull records or updates the pull's metadata. saveUsage replaces a connection's
 * resources, tags, summaries and findings, keeps older metric and daily rows, and rewrites bill
 * costs and the forecast per account. Prices are a separate cache keyed by PriceAsk and stamped
 * with a read time, and the companion holds the UTC formatters that the insert helpers share.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.response.cloud.usage.CloudUsageFindingResponse
import com.altatix.client.response.cloud.usage.CloudUsagePullResponse
import com.altatix.cloud.usage.Bill
import com.altatix.cloud.usage.CostDay
import com.altatix.cloud.usage.DailySeries
import com.altatix.cloud.usage.HourlySeries
import com.altatix.cloud.usage.PriceAsk
import com.altatix.cloud.usage.PulledResource
import com.altatix.cloud.usage.PulledUsage
import com.altatix.cloud.usage.StoredCost
import com.altatix.cloud.usage.StoredForecast
import com.altatix.cloud.usage.UsageSummary
import com.altatix.sqlite.SqliteDatabase

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.statements.BatchInsertStatement
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.count
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greaterEq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.neq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.deleteAll
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.batchInsert
import org.jetbrains.exposed.v1.jdbc.batchUpsert
import org.jetbrains.exposed.v1.jdbc.select

/**
 * Reads and writes collected cloud usage.
 */
class UsageRepository(val database: SqliteDatabase) {

  /** Marks pulls still in the running state as interrupted. Returns how many were marked. */
  fun interruptRunning(): Int =
    database.write { interruptRunningIn(this) }

  /**
   * Calling this again with an id that is already stored updates that row instead of adding a
   * second one.
   */
  fun savePull(pull: CloudUsagePullResponse) =
    database.write { upsertPull(pull, transaction = this) }

  /**
   * All usage tables for the connection change in one write, so a reader sees either the old set
   * or the new set.
   */
  fun saveUsage(usage: PulledUsage) =
    database.write { replaceUsage(usage, transaction = this) }

  /** Prices whose read time is at least [readSince], keyed by what was asked for. */
  fun loadPrices(readSince: Long): Map<PriceAsk, Double> =
    database.read { loadPriceRows(readSince, transaction = this) }

  /**
   * Every entry gets pulledAt as its read time, so a later loadPrices with readSince at or below
   * pulledAt returns it.
   */
  fun savePrices(prices: Map<PriceAsk, Double>, pulledAt: Long) =
    database.write { upsertPrices(prices, pulledAt, transaction = this) }

  /**
   * Empties every table this class writes, including the price cache and pull history.
   */
  fun clearAll() =
    database.write { clearTables(transaction = this) }

  /**
   * Returns at most one pull per connection id; ids that have no stored pull are dropped from the
   * result.
   */
  fun findPulls(connectionIds: List<String>): List<CloudUsagePullResponse> =
    database.read { latestPulls(connectionIds, transaction = this) }

  /**
   * Includes findings of every verdict, unlike the finding count attached to pulls.
   */
  fun findFindings(connectionIds: List<String>): List<CloudUsageFindingResponse> =
    database.read { queryFindings(connectionIds, transaction = this) }

  /**
   * The ids are matched against the cost account column, not the connection column.
   */
  fun findCosts(connectionIds: List<String>): List<StoredCost> =
    database.read { queryCosts(connectionIds, transaction = this) }

  /**
   * Like findCosts, this filters the ids by account.
   */
  fun findForecasts(connectionIds: List<String>): List<StoredForecast> =
    database.read { queryForecasts(connectionIds, transaction = this) }

  /**
   * Only rows whose state is exactly "running" change, and the returned count is the number of
   * rows the update reports.
   */
  private fun interruptRunningIn(transaction: JdbcTransaction): Int =
    PullTable.update({ PullTable.state eq "running" }) { it[state] = "interrupted" }

  /** Updates the stored pull with the same id, or inserts it. */
  private fun upsertPull(pull: CloudUsagePullResponse, transaction: JdbcTransaction) {
    // Checks for the id first and then takes either the update path or the insert path.
    val stored = PullTable.selectAll().where { PullTable.id eq pull.id }.any()
    if (stored) {
      // On update, connection, connectionName, provider, startedAt and days keep the values from
      // the first insert; only the fields below are overwritten.
      PullTable.update({ PullTable.id eq pull.id }) {
        it[finishedAt] = pull.finishedAt
        it[state] = pull.state
        it[account] = pull.account
        // Lists are stored as JSON text, and toPullResponse decodes them back into string lists.
        it[regions] = Json.write(pull.regions)
        it[calls] = Json.write(pull.calls)
        it[notes] = Json.write(pull.notes)
      }
    } else {
      PullTable.insert {
        it[id] = pull.id
        it[connection] = pull.connection
        it[connectionName] = pull.connectionName
        it[provider] = pull.provider
        it[account] = pull.account
        it[startedAt] = pull.startedAt
        it[finishedAt] = pull.finishedAt
        it[state] = pull.state
        it[days] = pull.days
        it[regions] = Json.write(pull.regions)
        it[calls] = Json.write(pull.calls)
        it[notes] = Json.write(pull.notes)
      }
    }
  }

  /** Replaces a connection's stored usage with the pull; metric and cost rows older than the pull's range are kept. */
  private fun replaceUsage(usage: PulledUsage, transaction: JdbcTransaction) {
    val cloudConnection = usage.connection
    // Takes the first timestamp of each hourly series plus usage.from and uses the smallest; from
    // = 1000 with series starting at 400 and 2000 gives 400. Adding from keeps the list non-empty,
    // so min() cannot throw when every series is empty.
    val oldest = usage.hourly.mapNotNull { it.second.hours.firstOrNull() }
      .plus(usage.from)
      .min()
    // The UTC yyyy-MM-dd form has a fixed width, so comparing these strings in the daily table
    // follows calendar order.
    val oldestDay = DAY_FORMAT.format(Instant.ofEpochMilli(oldest))

    // Resource, tag, summary and finding rows are replaced as a whole for the connection.
    ResourceTable.deleteWhere { ResourceTable.connection eq cloudConnection }
    TagTable.deleteWhere { TagTable.connection eq cloudConnection }
    // Metric rows before the oldest new point survive, so hourly history builds up across pulls
    // while the overlapping range is rewritten.
    MetricTable.deleteWhere { (MetricTable.connection eq cloudConnection) and (MetricTable.at greaterEq oldest) }
    // Daily rows are cut the same way, by comparing day strings instead of timestamps.
    UsageDailyTable.deleteWhere { (UsageDailyTable.connection eq cloudConnection) and (UsageDailyTable.day greaterEq oldestDay) }
    UsageTable.deleteWhere { UsageTable.connection eq cloudConnection }
    FindingTable.deleteWhere { FindingTable.connection eq cloudConnection }

    // Generated keys are not read back, which keeps the batch inserts plain.
    ResourceTable.batchInsert(usage.resources, shouldReturnGeneratedValues = false) { resource ->
      insertResource(cloudConnection, usage, resource)
    }
    // Writes one row per tag entry of each resource; a resource without tags adds no rows.
    TagTable.batchInsert(
      usage.resources.flatMap { resource ->
        resource.tags.entries.map { (key, value) -> Triple(resource, key, value) }
      },
      shouldReturnGeneratedValues = false,
    ) { (resource, key, value) ->
      insertTag(cloudConnection, usage, resource, key, value)
    }
    // zip pairs each hour with its value; if the two lists differ in length, the extra items of
    // the longer one are dropped.
    MetricTable.batchInsert(
      usage.hourly.flatMap { (service, series) ->
        series.hours.zip(series.values).map { (at, value) ->
          Triple(service, series, at to value)
        }
      },
      shouldReturnGeneratedValues = false,
    ) { (service, series, pointValue) ->
      insertHourly(cloudConnection, service, series, pointValue)
    }
    // Daily points are flattened the same way, as day strings paired with values.
    UsageDailyTable.batchInsert(
      usage.daily.flatMap { (service, series) ->
        series.days.zip(series.values).map { (day, value) ->
          Triple(service, series, day to value)
        }
      },
      shouldReturnGeneratedValues = false,
    ) { (service, series, pointValue) ->
      insertDaily(cloudConnection, service, series, pointValue)
    }
    UsageTable.batchInsert(usage.summaries, shouldReturnGeneratedValues = false) { summary ->
      insertSummary(cloudConnection, usage, summary)
    }
    FindingTable.batchInsert(usage.findings, shouldReturnGeneratedValues = false) { finding ->
      insertFinding(cloudConnection, finding)
    }

    // Costs and forecasts change only when the pull has both a bill and an account; otherwise the
    // stored ones stay as they are.
    val capture = usage.bill ?: return
    val billAccount = usage.account ?: return
    // The first day of the month before the pull, in UTC; a pull taken on the 15th of March gives
    // the 1st of February.
    val purge = LocalDate.ofInstant(Instant.ofEpochMilli(usage.at), ZoneOffset.UTC)
      .minusMonths(1)
      .withDayOfMonth(1)
      .toString()
    // Deletion starts at the earlier of that day and the bill's first day, so every cost row in
    // range is replaced, even one the new bill does not repeat.
    val purgeFrom = (capture.days.map { it.day } + purge).min()

    // Cost rows are keyed by account, so connections that share an account overwrite each other's
    // range.
    CostTable.deleteWhere { (CostTable.account eq billAccount) and (CostTable.day greaterEq purgeFrom) }
    // Every forecast of the account is removed, so the account keeps only this pull's forecast, or
    // none if the bill has none.
    ForecastTable.deleteWhere { ForecastTable.account eq billAccount }
    CostTable.batchInsert(capture.days, shouldReturnGeneratedValues = false) { day ->
      insertCostDay(billAccount, cloudConnection, capture, day)
    }
    capture.forecast?.let { forecast ->
      val month = capture.days.filter { it.day.startsWith(forecast.month) }.sumOf { it.amount }
      ForecastTable.insert {
        it[account] = billAccount
        it[connection] = cloudConnection
        it[ForecastTable.month] = forecast.month
        // The stored figure is spent plus forecast; spent 120 and forecast 80 store 200, and a low
        // of 60 stores 180.
        it[amount] = month + forecast.amount
        it[currency] = capture.currency
        // A missing bound stays null instead of becoming the spent amount.
        it[low] = forecast.low?.let { value -> month + value }
        it[high] = forecast.high?.let { value -> month + value }
      }
    }
  }

  /**
   * Destructuring takes the service and the inner resource from PulledResource; the remaining
   * fields are read by name below.
   */
  private fun BatchInsertStatement.insertResource(connection: String, usage: PulledUsage, resource: PulledResource) {
    val (service, row) = resource
    this[ResourceTable.connection] = connection
    this[ResourceTable.account] = usage.account
    this[ResourceTable.region] = row.region
    this[ResourceTable.service] = service
    this[ResourceTable.kind] = row.kind
    this[ResourceTable.id] = row.id
    this[ResourceTable.name] = row.name
    this[ResourceTable.state] = row.state
    // Details and tags are written as JSON here, and tags also get rows of their own in TagTable.
    this[ResourceTable.details] = Json.write(row.details)
    this[ResourceTable.pulledAt] = usage.at
    this[ResourceTable.arn] = resource.arn
    this[ResourceTable.metricName] = resource.metricName
    this[ResourceTable.owner] = resource.owner
    this[ResourceTable.tags] = Json.write(resource.tags)
    this[ResourceTable.size] = resource.size
    this[ResourceTable.nodes] = resource.nodes
    this[ResourceTable.hourlyUsd] = resource.hourlyUsd
  }

  /**
   * Each tag row repeats the resource's region, service, id, name and owner, so tags can be
   * queried without joining resources.
   */
  private fun BatchInsertStatement.insertTag(
    connection: String,
    usage: PulledUsage,
    resource: PulledResource,
    key: String,
    value: String,
  ) {
    this[TagTable.connection] = connection
    this[TagTable.account] = usage.account
    this[TagTable.region] = resource.resource.region
    this[TagTable.service] = resource.service
    this[TagTable.resource] = resource.resource.id
    this[TagTable.name] = resource.resource.name
    this[TagTable.owner] = resource.owner
    this[TagTable.key] = key
    this[TagTable.value] = value
  }

  private fun BatchInsertStatement.insertHourly(
    connection: String,
    service: String,
    series: HourlySeries,
    pointValue: Pair<Long, Double>,
  ) {
    // If the signal is not in the registry, the label falls back to the signal id, and unit and
    // stat become empty strings.
    val definition = SignalRegistry.findById(series.signal)
    this[MetricTable.connection] = connection
    this[MetricTable.region] = series.region
    this[MetricTable.service] = service
    this[MetricTable.resource] = series.resource
    this[MetricTable.signal] = series.signal
    this[MetricTable.label] = definition?.label ?: series.signal
    this[MetricTable.unit] = definition?.unit.orEmpty()
    this[MetricTable.stat] = definition?.stat.orEmpty()
    this[MetricTable.at] = pointValue.first
    // The pattern fixes minutes and seconds to zero, so a point at 10:37:12 UTC is bucketed as
    // hour 10:00:00.
    this[MetricTable.hour] = HOUR_FORMAT.format(Instant.ofEpochMilli(pointValue.first))
    this[MetricTable.day] = DAY_FORMAT.format(Instant.ofEpochMilli(pointValue.first))
    this[MetricTable.value] = pointValue.second
  }

  private fun BatchInsertStatement.insertDaily(
    connection: String,
    service: String,
    series: DailySeries,
    pointValue: Pair<String, Double>,
  ) {
    val definition = SignalRegistry.findById(series.signal)
    this[UsageDailyTable.connection] = connection
    this[UsageDailyTable.region] = series.region
    this[UsageDailyTable.service] = service
    this[UsageDailyTable.resource] = series.resource
    this[UsageDailyTable.signal] = series.signal
    this[UsageDailyTable.label] = definition?.label ?: series.signal
    this[UsageDailyTable.unit] = definition?.unit.orEmpty()
    this[UsageDailyTable.stat] = definition?.stat.orEmpty()
    this[UsageDailyTable.day] = pointValue.first
    // The epoch value is midnight UTC of that day, from the companion's toEpochMillis.
    this[UsageDailyTable.at] = DATES.toEpochMillis(pointValue.first)
    this[UsageDailyTable.value] = pointValue.second
  }

  private fun BatchInsertStatement.insertSummary(connection: String, usage: PulledUsage, summary: UsageSummary) {
    this[UsageTable.connection] = connection
    this[UsageTable.region] = summary.region
    this[UsageTable.service] = summary.service
    this[UsageTable.resource] = summary.resource
    this[UsageTable.signal] = summary.signal
    this[UsageTable.label] = summary.label
    this[UsageTable.unit] = summary.unit
    this[UsageTable.stat] = summary.stat
    this[UsageTable.days] = summary.days
    this[UsageTable.average] = summary.average
    this[UsageTable.peak] = summary.peak
    this[UsageTable.total] = summary.total
    // Every summary records the pull window, from usage.from to usage.at.
    this[UsageTable.fromAt] = usage.from
    this[UsageTable.toAt] = usage.at
  }

  private fun BatchInsertStatement.insertFinding(connection: String, finding: CloudUsageFindingResponse) {
    this[FindingTable.connection] = connection
    this[FindingTable.region] = finding.region
    this[FindingTable.service] = finding.service
    this[FindingTable.kind] = finding.kind
    this[FindingTable.resource] = finding.resource
    this[FindingTable.name] = finding.name
    this[FindingTable.verdict] = finding.verdict
    this[FindingTable.rule] = finding.rule
    this[FindingTable.evidence] = finding.evidence
    this[FindingTable.confidence] = finding.confidence
    this[FindingTable.peakPct] = finding.peakPct
    this[FindingTable.size] = finding.size
    this[FindingTable.nodes] = finding.nodes
    this[FindingTable.hourlyUsd] = finding.hourlyUsd
  }

  private fun BatchInsertStatement.insertCostDay(account: String, connection: String, capture: Bill, day: CostDay) {
    this[CostTable.account] = account
    this[CostTable.connection] = connection
    this[CostTable.day] = day.day
    // Gives each cost row a UTC midnight timestamp next to its day string.
    this[CostTable.at] = DATES.toEpochMillis(day.day)
    this[CostTable.service] = day.service
    this[CostTable.amount] = day.amount
    this[CostTable.currency] = capture.currency
  }

  /**
   * readSince is compared against readAt as the oldest accepted timestamp, not as a duration.
   */
  private fun loadPriceRows(readSince: Long, transaction: JdbcTransaction): Map<PriceAsk, Double> =
    PriceTable.selectAll()
      .where { PriceTable.readAt greaterEq readSince }
      .associate { row ->
        PriceAsk(row[PriceTable.service], row[PriceTable.region], row[PriceTable.size], row[PriceTable.engine].takeIf { it.isNotEmpty() }, row[PriceTable.multiAz]) to row[PriceTable.hourlyUsd]
      }

  private fun upsertPrices(prices: Map<PriceAsk, Double>, pulledAt: Long, transaction: JdbcTransaction) {
    // A second save of the same ask overwrites the price and refreshes its read time instead of
    // adding a row.
    PriceTable.batchUpsert(prices.entries, shouldReturnGeneratedValues = false) { (key, value) ->
      this[PriceTable.service] = key.service
      this[PriceTable.region] = key.region
      this[PriceTable.size] = key.size
      // A null engine is stored as an empty string, and loadPriceRows turns empty back into null,
      // so the two read back the same way.
      this[PriceTable.engine] = key.engine.orEmpty()
      this[PriceTable.multiAz] = key.multiAz
      this[PriceTable.hourlyUsd] = value
      this[PriceTable.readAt] = pulledAt
    }
  }

  private fun clearTables(transaction: JdbcTransaction) {
    // Lists every table this class writes; the order here is the order of deletion.
    for (table in listOf(
      TagTable,
      ResourceTable,
      MetricTable,
      UsageDailyTable,
      UsageTable,
      FindingTable,
      CostTable,
      ForecastTable,
      PriceTable,
      PullTable,
    )) {
      table.deleteAll()
    }
  }

  /** Newest first, with what each one left behind counted against the connection. */
  private fun latestPulls(
    connectionIds: List<String>,
    transaction: JdbcTransaction,
  ): List<CloudUsagePullResponse> {
    // Counts stored resources per connection; connections without resources are missing from the
    // map and count as 0 below.
    val resourcesPer = ResourceTable.select(ResourceTable.connection, ResourceTable.connection.count())
      .where { ResourceTable.connection inList connectionIds }
      .groupBy(ResourceTable.connection)
      .associate { it[ResourceTable.connection] to it[ResourceTable.connection.count()].toInt() }
    // Findings with the verdict "in-use" are left out of this count, although queryFindings still
    // returns them.
    val findingsPer = FindingTable.select(FindingTable.connection, FindingTable.connection.count())
      .where { (FindingTable.connection inList connectionIds) and (FindingTable.verdict neq "in-use") }
      .groupBy(FindingTable.connection)
      .associate { it[FindingTable.connection] to it[FindingTable.connection.count()].toInt() }
    // Runs one query per id for the pull with the latest startedAt. The counts describe the rows
    // stored now, not that pull alone. A repeated id yields a repeated entry.
    return connectionIds.mapNotNull { id ->
      PullTable.selectAll()
        .where { PullTable.connection eq id }
        .orderBy(PullTable.startedAt, SortOrder.DESC)
        .limit(1)
        .firstOrNull()
        ?.let { row ->
          row.toPullResponse().copy(
            resources = resourcesPer[id] ?: 0,
            findings = findingsPer[id] ?: 0,
          )
        }
    }.sortedByDescending { it.startedAt }
  }

  /** `in-use` findings are returned too. */
  private fun queryFindings(
    connectionIds: List<String>,
    transaction: JdbcTransaction,
  ): List<CloudUsageFindingResponse> =
    FindingTable.selectAll()
      .where { FindingTable.connection inList connectionIds }
      .map { row ->
        CloudUsageFindingResponse(
          connection = row[FindingTable.connection],
          region = row[FindingTable.region],
          service = row[FindingTable.service],
          kind = row[FindingTable.kind],
          resource = row[FindingTable.resource],
          name = row[FindingTable.name],
          verdict = row[FindingTable.verdict],
          rule = row[FindingTable.rule],
          evidence = row[FindingTable.evidence],
          confidence = row[FindingTable.confidence],
          peakPct = row[FindingTable.peakPct],
          size = row[FindingTable.size],
          nodes = row[FindingTable.nodes],
          hourlyUsd = row[FindingTable.hourlyUsd],
        )
      }

  /**
   * Returns every stored day for the matching accounts, in the order the query yields them.
   */
  private fun queryCosts(
    connectionIds: List<String>,
    transaction: JdbcTransaction,
  ): List<StoredCost> =
    CostTable.selectAll()
      .where { CostTable.account inList connectionIds }
      .map { row ->
        StoredCost(
          account = row[CostTable.account],
          day = row[CostTable.day],
          service = row[CostTable.service],
          amount = row[CostTable.amount],
          currency = row[CostTable.currency],
        )
      }

  /**
   * replaceUsage inserts at most one forecast per save, but earlier rows for other accounts stay
   * until that account is saved again.
   */
  private fun queryForecasts(
    connectionIds: List<String>,
    transaction: JdbcTransaction,
  ): List<StoredForecast> =
    ForecastTable.selectAll()
      .where { ForecastTable.account inList connectionIds }
      .map { row ->
        StoredForecast(
          account = row[ForecastTable.account],
          month = row[ForecastTable.month],
          amount = row[ForecastTable.amount],
          currency = row[ForecastTable.currency],
        )
      }

  /**
   * Turns a pull row back into a response; resources and findings are left as the response's
   * defaults until latestPulls fills them in.
   */
  private fun ResultRow.toPullResponse(): CloudUsagePullResponse =
    CloudUsagePullResponse(
      id = this[PullTable.id],
      connection = this[PullTable.connection],
      connectionName = this[PullTable.connectionName],
      provider = this[PullTable.provider],
      account = this[PullTable.account],
      startedAt = this[PullTable.startedAt],
      finishedAt = this[PullTable.finishedAt],
      state = this[PullTable.state],
      days = this[PullTable.days],
      regions = Json.mapper.readValue(this[PullTable.regions], Array<String>::class.java).toList(),
      calls = Json.mapper.readValue(this[PullTable.calls], Array<String>::class.java).toList(),
      notes = Json.mapper.readValue(this[PullTable.notes], Array<String>::class.java).toList(),
    )

  /**
   * The companion is named DATES, and insert helpers call DATES.toEpochMillis for day strings.
   */
  companion object DATES {
    // Uses UTC so the hour and day buckets do not depend on the machine's time zone.
    private val HOUR_FORMAT: DateTimeFormatter =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:00:00").withZone(ZoneOffset.UTC)
    private val DAY_FORMAT: DateTimeFormatter =
      DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC)

    // Expects an ISO yyyy-MM-dd day; other text makes LocalDate.parse throw.
    fun toEpochMillis(day: String): Long =
      LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
  }
}
