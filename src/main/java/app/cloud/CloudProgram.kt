/*
 * Builds the whole cloud stack around one data folder and one open folder, and drives it by text
 * commands. run splits a line into a command word and JSON. It then lists tools and skills,
 * resolves the active skills, runs an agent tool, or sends part.operation to call, which finds a
 * public function by reflection, binds its parameters from the JSON and prints the result. Every
 * exception is caught in run and becomes one error line. The services are built in declaration
 * order, because later ones take earlier ones as arguments.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.request.ChatContextRequest
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.kube.DefaultKubeManager
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import kotlin.reflect.KParameter
import kotlin.reflect.KVisibility
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.javaType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.take
import tools.jackson.databind.JsonNode

/**
 * The program, wired as the app wires it: the cloud service over the data folder [dataDir] (cloud.db,
 * cloud-credentials.json, cloud-usage.db, dashboards/), the usage, board and cluster services, the secret backends,
 * and the cloud agent over all of them, its boards kept with the open folder. The start and the tests build it the
 * same way and send it the same commands ([run]).
 */
class CloudProgram(
    openFolder: Path,
    val dataDir: Path,
    environment: CloudEnvironment = CloudEnvironment(),
) : AutoCloseable {
    /**
     * The lambdas below read this.openFolder, so they get this normalized property rather than the
     * raw constructor parameter of the same name.
     */
    val openFolder: Path = openFolder.toAbsolutePath().normalize()

    /** The app's caches: the cloud service and the board service register theirs. */
    val caches = CacheRegistry()
    /**
     * cloud and boards register their caches as they are built, so caches must be declared before
     * them.
     */
    val cloud = CloudService.create(dataDir, { this.openFolder }, TaskTracker.shared(), environment).apply { registerCaches(caches) }
    val usage = CloudUsageRepository.create(cloud, dataDir, { this.openFolder }, TaskTracker.shared())
    val boards = CloudBoardService.create(cloud) { this.openFolder }.apply { registerCaches(caches) }
    val kube = DefaultKubeManager(environment)
    val dashboards = FileDashboards(dataDir.resolve("dashboards"))
    /**
     * The agent gets the open folder as a string, read each time the lambda is called.
     */
    val agent = CloudAgent(cloud, kube, boards, usage, dashboards) { this.openFolder.toString() }

    /** The secret backends, one per secret store of the connections, made as the app makes them. */
    val secrets: List<SecretBackend> get() = SecretStoreAdapter.createStores(cloud)

    /**
     * Counts tool runs so each gets a fresh context id. Because ++calls increments before use, the
     * first is call-1.
     */
    private var calls = 0

    /**
     * Runs one command and hands each line of its answer to [out]:
     * - `tools`: each tool as `tool <name>: <title>` (` (off)` when disabled), the agent's prompt, and its skills as
     *   `skill <id>: <when to use>`;
     * - `skills <json>`: the skill ids active for a chat request, e.g. `{"text": "...", "mentions": [{"cloud": {...}}]}`;
     * - `<tool_name> <json>`: runs the tool as the agent host does; its outcome (text, summary, widget) as JSON;
     * - `<part>.<operation> <json>`: calls an operation of `cloud` (CloudService), `boards` (CloudBoardApi), `usage`
     *   (UsageService), `kube` (KubeService), `xray` (the XRayTraceSession of the JSON's `"connection"`, closed after the call)
     *   or `secrets` (the SecretBackend whose id is the JSON's `"store"`) with its
     *   arguments by name from the JSON object, and prints the answer as JSON. A stream prints each item as it comes,
     *   up to the JSON's `"count"` (10 when absent), so a followed log stays open until then, as `kubectl logs -f` does
     *   (Ctrl-C stops the start sooner); a function parameter (e.g. `onStep`) prints each step it gets.
     *
     * A failure prints one line, `error <status>: <message>`: the status code it carries, `tool` for a tool's error
     * (with its hint), else its type.
     */
    suspend fun run(line: String, out: (String) -> Unit) {
        // A line such as x {"k": 1} gives command x and that JSON text, and a bare word gets {} as
        // its JSON.
        val (command, json) = line.trim().split(Regex("\\s+"), 2).let { it[0] to (it.getOrNull(1) ?: "{}") }
        try {
            // The exact words tools and skills are matched first, and any word containing a dot
            // goes to call, so only other dotless words are looked up as tools.
            when {
                command == "tools" -> {
                    agent.registry.tools.forEach { out("tool ${it.name}: ${it.title}" + if (it.disabled) " (off)" else "") }
                    out(agent.systemPrompt)
                    agent.skills.forEach { out("skill ${it.id}: ${it.whenToUse}") }
                }
                command == "skills" ->
                    out(Json.write(agent.activeSkillIds(CONNECTION, Json.mapper.readValue(json, ChatContextRequest::class.java))))
                '.' in command -> call(command.substringBefore('.'), command.substringAfter('.'), Json.mapper.readTree(json), out)
                else -> {
                    val tool = agent.registry[command] ?: throw ApiStatusException(404, "No command or tool named $command.")
                    out(Json.write(tool.execute(Json.mapper.readTree(json), ToolContext("call-${++calls}"))))
                }
            }
        } catch (e: Exception) {
            // An operation's own exception may arrive wrapped in InvocationTargetException by the
            // reflective call, so its target is reported instead.
            out(errorLine(if (e is InvocationTargetException) e.targetException else e))
        }
    }

    /** Calls [part]'s public operation [name], the first of that name whose required parameters [args] gives. */
    private suspend fun call(part: String, name: String, args: JsonNode, out: (String) -> Unit) {
        // Each part pairs the object to call with the type whose method names count as operations.
        // xray opens a session for the connection given. secrets is a getter, so it builds the
        // backends afresh and picks the one whose id matches store.
        val (target, port) =
            when (part) {
                "cloud" -> cloud to CloudService::class
                "boards" -> boards to CloudBoardApi::class
                "usage" -> usage to UsageService::class
                "kube" -> kube to KubeService::class
                "xray" -> cloud.xRayTraces(args.stringArg("connection") ?: throw ApiStatusException(400, "Say which connection.")) to XRayTraceSession::class
                "secrets" ->
                    (secrets.find { it.id == args.stringArg("store") } ?: throw ApiStatusException(404, "No secret store ${args.stringArg("store")}.")) to
                        SecretBackend::class
                else -> throw ApiStatusException(404, "No part $part: cloud, boards, usage, kube, xray or secrets.")
            }
        try {
            // Only public functions of the target whose name also appears among the port's methods
            // qualify; the port is matched by name alone, not by signature.
            val function =
                target::class.memberFunctions
                    .filter { f -> f.name == name && f.visibility == KVisibility.PUBLIC && port.java.methods.any { it.name == name } }
                    .firstOrNull { f -> f.valueParameters.all { it.isOptional || it.type.isMarkedNullable || args.has(it.name!!) || it.type.classifier == Function1::class } }
                    ?: throw ApiStatusException(404, "No operation $part.$name with these arguments.")
            // The receiver goes into the map first, because callSuspendBy needs the instance
            // parameter bound.
            val values = mutableMapOf<KParameter, Any?>(function.instanceParameter!! to target)
            for (p in function.valueParameters) {
                when {
                    // Jackson converts each given argument to the parameter's full Java type, so
                    // generic lists and nested objects deserialize as declared.
                    args.has(p.name!!) -> values[p] = Json.mapper.treeToValue<Any?>(args[p.name!!], Json.mapper.constructType(p.type.javaType))
                    // A one-argument function parameter gets a callback that prints each step as
                    // JSON, unless the JSON itself supplies a value of that name.
                    p.type.classifier == Function1::class -> values[p] = { step: Any? -> out(Json.write(step)) }
                    // A required parameter missing from the JSON gets null, which the filter above
                    // allows only for nullable types. Optional ones are left out, so their
                    // defaults apply.
                    !p.isOptional -> values[p] = null
                }
            }
            when (val result = function.callSuspendBy(values)) {
                is Flow<*> -> result.take(args.intArg("count") ?: 10).collect { out(Json.write(it)) }
                Unit -> out("ok")
                else -> out(Json.write(result))
            }
        } finally {
            (target as? XRayTraceSession)?.close()
        }
    }

    /** One line for a failure: its status and message. */
    private fun errorLine(e: Throwable): String {
        val status =
            when (e) {
                is ApiStatusException -> e.statusCode
                is CodedException -> e.code
                is SecretException -> e.code
                is ToolException -> "tool"
                else -> e::class.simpleName
            }
        val hint = (e as? ToolException)?.hint?.let { " ($it)" }.orEmpty()
        // Newlines, and the spaces around them, become one space, so a multi-line message still
        // prints as one line.
        return "error $status: ${e.message}$hint".replace(Regex("\\s*\\n\\s*"), " ")
    }

    /** Closes the cluster clients. */
    override fun close() = kube.close()

    companion object {
        /** The connection id the chat requests of `skills` are made in. */
        private const val CONNECTION = "cli"
    }
}
