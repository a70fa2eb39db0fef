/*
 * Turns Terraform blocks, template text, environment pairs, CI workflow lines and serverless
 * config lines into CloudClueResponse records tagged "aws". Every entry point builds its records
 * through newClue, so provider, summary, file, line and the optional account, region and profile
 * fields are filled the same way. The caller supplies the path and line for each piece of text.
 * The object holds no mutable state, and its regexes are compiled once and shared by all calls.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudClueResponse
import com.altatix.cloud.setup.TerraformBlock

/**
 * Reads AWS clues from the aws provider block, the s3 backend, env vars, ARNs and config
 * lines. No IO: text in, clues out.
 */
object AwsClueProvider : CloudClueProvider {
  override val provider = "aws"
  /**
   * Only secretEnvNames returns these; cluesFromEnv matches other keys, so these names yield no
   * clues there.
   */
  private val envVarNames = setOf("AWS_ACCESS_KEY_ID", "AWS_SECRET_ACCESS_KEY", "AWS_SESSION_TOKEN")
  /**
   * Anchored at both ends, so an item must be exactly twelve digits: "123456789012" passes, while
   * "12345" or "id-123456789012" is skipped.
   */
  private val accountIdPattern = Regex("^\\d{12}$")
  /**
   * Group 1 is the account. The region field may be empty, as in
   * "arn:aws:iam::123456789012:role/x", which captures 123456789012, and the account must be
   * followed by a colon.
   */
  private val arnPattern = Regex("arn:aws[a-z-]*:[a-z0-9-]+:[a-z0-9-]*:(\\d{12}):")

  /**
   * Group 1 is the whole role ARN and group 2 its account; an opening quote is optional, and the
   * character class stops before a closing quote.
   */
  private val roleToAssumePattern =
    Regex("role-to-assume:\\s*['\"]?(arn:aws:iam::(\\d{12}):role/[\\w+=,.@/-]+)")

  /**
   * The region shape is two letters, one or more hyphenated words, then a hyphen and one digit,
   * e.g. "us-east-1" or "us-gov-west-1".
   */
  private val awsRegionPattern =
    Regex("aws-region:\\s*['\"]?([a-z]{2}(?:-[a-z]+)+-\\d)")

  override fun secretEnvNames(): Set<String> = envVarNames

  /**
   * Anchored to the whole line, so "profile: dev" or "profile = 'dev'" matches, but a profile
   * followed by other text on the line does not.
   */
  private val profilePattern = Regex("^\\s*profile\\s*[:=]\\s*['\"]?([\\w.-]+)['\"]?\\s*$")
  /**
   * "region: eu-west-1" matches; a trailing comment after the value breaks the end anchor, and
   * then no region is found.
   */
  private val regionPattern = Regex("^\\s*region\\s*[:=]\\s*['\"]?([a-z]{2}(?:-[a-z]+)+-\\d)['\"]?\\s*$")

  /**
   * Only an aws provider block or an s3 backend block produces clues; any other block returns an
   * empty list.
   */
  override fun cluesFromBlock(block: TerraformBlock, path: String): List<CloudClueResponse> {
    val clues = mutableListOf<CloudClueResponse>()
    if (block.type == "provider" && block.label == "aws") {
      block.text("profile")?.let { (profile, line) ->
        clues.add(
          newClue(
            kind = "profile",
            text = "profile = \"$profile\"",
            path = path,
            line = line,
            profile = profile
          )
        )
      }
      block.text("region")?.let { (region, line) ->
        clues.add(
          newClue(
            kind = "region",
            text = "region = \"$region\"",
            path = path,
            line = line,
            region = region
          )
        )
      }
      // Each twelve-digit item becomes its own clue, and all of them share the attribute's line.
      block.attributes["allowed_account_ids"]?.let { attribute ->
        attribute.items.filter { it.matches(accountIdPattern) }.forEach { account ->
          clues.add(
            newClue(
              kind = "account",
              text = "allowed_account_ids has $account",
              path = path,
              line = attribute.line,
              accountId = account
            )
          )
        }
      }
    } else if (block.type == "backend" && block.label == "s3") {
      // The state clue takes the backend's region and profile as context only; their own lines are
      // not kept here.
      block.text("bucket")?.let { (bucket, line) ->
        clues.add(
          newClue(
            kind = "state",
            text = "state in s3://$bucket",
            path = path,
            line = line,
            region = block.text("region")?.first,
            profile = block.text("profile")?.first
          )
        )
      }
      // A backend profile also gets its own clue, so it appears both here and on the state clue.
      block.text("profile")?.let { (profile, line) ->
        clues.add(
          newClue(
            kind = "profile",
            text = "state backend profile = \"$profile\"",
            path = path,
            line = line,
            profile = profile
          )
        )
      }
    }
    return clues
  }

  override fun cluesFromTemplate(text: String, path: String, line: Int): List<CloudClueResponse> =
    arnPattern.findAll(text).map { accountMatch -> accountClue(path, line, text, accountMatch) }.toList()

  /**
   * Keys are matched exactly and case-sensitively, and the value is used as it stands, with no
   * check of its region shape.
   */
  override fun cluesFromEnv(key: String, value: String, path: String, line: Int): List<CloudClueResponse> =
    when (key) {
      "AWS_PROFILE" -> listOf(
        newClue(
          kind = "profile",
          text = "$key=$value",
          path = path,
          line = line,
          profile = value
        )
      )
      "AWS_REGION", "AWS_DEFAULT_REGION" -> listOf(
        newClue(
          kind = "region",
          text = "$key=$value",
          path = path,
          line = line,
          region = value
        )
      )
      else -> emptyList()
    }

  /**
   * Each pattern is tried once with find, so a line yields at most one role clue and one region
   * clue, in that order.
   */
  override fun cluesFromCiLine(text: String, path: String, line: Int): List<CloudClueResponse> {
    val role = roleToAssumePattern.find(text)?.let {
      newClue(
        kind = "role",
        text = "assumes ${it.groupValues[1]}",
        path = path,
        line = line,
        accountId = it.groupValues[2]
      )
    }

    val region = awsRegionPattern.find(text)?.let {
      newClue(
        kind = "region",
        text = "aws-region: ${it.groupValues[1]}",
        path = path,
        line = line,
        region = it.groupValues[1]
      )
    }

    return listOfNotNull(role, region)
  }

  /**
   * As with CI lines, at most one profile clue and one region clue come from each line.
   */
  override fun cluesFromServerlessLine(text: String, path: String, line: Int): List<CloudClueResponse> {
    val profile = profilePattern.find(text)?.let {
      newClue(
        kind = "profile",
        text = "profile ${it.groupValues[1]}",
        path = path,
        line = line,
        profile = it.groupValues[1]
      )
    }

    val region = regionPattern.find(text)?.let {
      newClue(
        kind = "region",
        text = "region ${it.groupValues[1]}",
        path = path,
        line = line,
        region = it.groupValues[1]
      )
    }

    return listOfNotNull(profile, region)
  }

  private fun newClue(
    kind: String,
    text: String,
    path: String,
    line: Int,
    accountId: String? = null,
    region: String? = null,
    profile: String? = null
  ): CloudClueResponse = CloudClueResponse(
    provider = provider,
    kind = kind,
    summary = text,
    file = path,
    line = line,
    account = accountId,
    region = region,
    profile = profile
  )

  // The line of the match is the base line plus the newlines before it.
  private fun accountClue(path: String, line: Int, text: String, match: MatchResult): CloudClueResponse =
    newClue(
      kind = "account",
      text = "an ARN in account ${match.groupValues[1]}",
      path = path,
      line = line + text.substring(0, match.range.first).count { it == '\n' },
      accountId = match.groupValues[1]
    )
}
