/*
 * Declares seven session skills and gathers them in one list at the end. Each skill pairs a short
 * whenToUse line with a markdown instruction block, the names of the tools it may call, and a
 * case-insensitive trigger regex. Setup, access and observe are private and are reachable only
 * through that list, while the other four are also exposed on their own. The instruction texts
 * name tools directly, some of them from other skills. Renaming a tool therefore means changing
 * both the tools lists and every mention inside the instruction strings.
 */
package app.cloud

import com.altatix.ai.session.SessionSkill

/** The skills of a cloud session: each carries its instructions, the tools it uses and a
 *  trigger that says which questions it fits.
 */
object CloudSkills {

    /**
     * Covers choosing a sign-in and proposing a connection. Each path in its instructions ends
     * with a show_ tool and a stop, leaving the click to the person. The trigger has a leading
     * word boundary but no closing one, so stems match longer words: "credentials", "profiles" and
     * "accounts" all fire it. "setup" and "set up" fire it too, and sign[- ]?in takes "sign-in",
     * "signin" and "sign in". trimIndent strips the shared indent, so the heading starts at column
     * zero and wrapped lines keep their two spaces under the bullet.
     */
    private val setup = SessionSkill(
        id = "setup",
        whenToUse = "find the cloud sign-ins on this machine and what the folder deploys to, and propose a sign-in or a connection",
        instructions = """
            # Setting up a connection
            - Start with `cloud_sign_ins`. Pick the sign-in that fits the folder: one whose account, project or subscription the
              folder names, or that its `.envrc` or Terraform selects. Say why in a sentence, from its reasons, and name the
              other candidates.
            - A session that is `expired` or `none` needs signing in first: `show_cloud_sign_in`, then stop.
            - Then `show_cloud_connect` with a short name, and stop. Regions default to the sign-in's and the folder's.
            - Missing tool (`aws`, `gcloud`, `az`)? Say how to install it. Nothing fits? Say what the folder names and ask
              which account to use with `show_choices`.
            - Prefer a role that only reads. When the only sign-in can write (an admin role), say so: the app reads only,
              but a read-only role is safer.
        """.trimIndent(),
        tools = listOf("cloud_sign_ins", "show_cloud_sign_in", "show_cloud_connect"),
        trigger = Regex("(?i)\\b(connect|sign[- ]?in|log[- ]?in|login|credential|profile|sso|set ?up|account|subscription|project|key)"),
    )

    /**
     * Only reads and rechecks connections; neither of its tools changes one. As with setup, the
     * trigger has no closing word boundary, so "connections", "checking" and "reading" match
     * through their stems. "can you" catches any question that opens that way: "can you list my
     * buckets" fires this skill and, through "list", resources as well.
     */
    private val access = SessionSkill(
        id = "access",
        whenToUse = "the connections made, who each acts as, and what each may read, service by service",
        instructions = """
            # Connections and access
            - `cloud_connections` lists them with their last access check. `cloud_check_access` runs a new one.
            - Explain a denied service by the permission it needs, and a not-enabled one by what is off (the API, the
              resource provider, the region). Never suggest a policy that writes.
        """.trimIndent(),
        tools = listOf("cloud_connections", "cloud_check_access"),
        trigger = Regex("(?i)\\b(access|allowed|denied|permission|read|connection|check|can (i|you|it))"),
    )

    /**
     * Unlike setup, access and observe, this skill is public. Its instructions split reads three
     * ways: cloud_inventory for exact counts, cloud_browse for one resource, and cloud_read for
     * anything else. For cloud_read, AWS reads use the operation's own name, and Google Cloud and
     * Azure reads use a REST GET path. The trigger closes with a word boundary, so plurals need
     * their s? forms. "how many RDS instances are there" fires on "how many", "rds" and
     * "instances", and "show me" alone is enough.
     */
    val resources = SessionSkill(
        id = "resources",
        whenToUse = "what is deployed with a connection: every resource of a service, counted exactly, and any other read-only SDK call",
        instructions = """
            # Reading what is deployed
            - To count or list resources (RDS instances, buckets, queues, functions, clusters, tables), call `cloud_inventory`
              with the service. It runs the same SDK calls every time and reads every page, so its count is exact. Answer
              with the number and the names, the region, and the calls it made.
            - To look inside one (a bucket's objects and settings, a cluster's services, a service's tasks and why they
              stopped, a database's snapshots and events, a queue's message counts, a load balancer's target health), call
              `cloud_browse` with the resource as inventory listed it. A resource the person pointed at with @ is given with
              its service, kind and id: open it directly, without listing first.
            - For anything else (parameters, log files, a policy), call `cloud_read` with the operation as AWS names it and its parameters, or for
              Google Cloud and Azure the REST path to GET. Page with `next`.
            - Never say the app cannot see something before reading it. A refused read: name the permission it needs. A
              region left out means every region of the connection; say which were read.
        """.trimIndent(),
        tools = listOf("cloud_inventory", "cloud_browse", "cloud_read"),
        trigger = Regex("(?i)\\b(how many|count|list|which|what('s| is) (deployed|running)|instances?|databases?|rds|aurora|buckets?|queues?|topics?|functions?|lambdas?|clusters?|tables?|vpcs?|ec2|alarms?|logs?|describe|show me|inventory|resources?|snapshots?|objects?|files?|folders?|tasks?|services?|nodes?|targets?|messages?|config(uration)?|settings?|encryption|versioning|inside|open|browse)\\b"),
    )

    /**
     * Answers through chart cards and forbids drawing charts in text. The window defaults to three
     * hours when the question names none. The instructions also send the model to cloud_inventory
     * to find log groups, though that tool is listed under resources rather than here. The trigger
     * overlaps others: "show me CPU for the last 4 hours" fires here on "cpu", "last 4" and
     * "hours", and fires resources on "show me". "logs" fires both this skill and resources.
     */
    private val observe = SessionSkill(
        id = "observe",
        whenToUse = "how resources are doing over time: traffic, errors, latency and load from CloudWatch, Cloud Monitoring or Azure Monitor, as chart cards",
        instructions = """
            # Charts of how things are doing
            - Traffic, errors, latency, CPU, memory, connections, queue depth "over the last N hours": `show_cloud_metrics`.
              "Traffic" is the group traffic, on whichever cloud the connection is; "how is the orders database doing" is the
              database's group (rds, sql, postgres) with it as the resource; a metric the catalog lacks is a raw one.
            - The window is the question's ("last 4 hours" is last 4h); three hours when it gives none.
            - What the logs say ("errors in checkout", "what failed at 14:02", a request id): `show_cloud_logs` with the
              log groups (find them with cloud_inventory, service logs) and text or filter. Explain from the shapes.
            - How something splits ("which service has the most traffic", "instances by engine", "errors by level"):
              `show_cloud_breakdown`.
            - The card draws the chart. Never draw one yourself: no ASCII bars, no tables of numbers. Answer in a sentence or
              two from the summaries it gives you: the level, the peak and when, the change against a day earlier, and any
              signal that had no line and why.
        """.trimIndent(),
        tools = listOf("show_cloud_metrics", "show_cloud_logs", "show_cloud_breakdown"),
        trigger = Regex("(?i)\\b(traffic|requests?|throughput|metrics?|logs?|log lines|exceptions?|failed|failures?|breakdown|split|by level|by engine|by state|which .* most|most|share|pie|cpu|memory|latency|errors?|5xx|4xx|load|connections|utili[sz]ation|graph|chart|trend|over time|doing|healthy|health|last \\d+|past \\d+|hours?|minutes?)\\b"),
    )

    /**
     * Ends with show_kube_add_eks and a stop: after the person clicks, the app rather than the
     * model runs aws eks update-kubeconfig. Finding the clusters relies on cloud_inventory with
     * service eks, a tool in resources' list, not this one. "nodes?" is in both this trigger and
     * resources', so "how many nodes" fires both.
     */
    val kubernetes = SessionSkill(
        id = "kubernetes",
        whenToUse = "the Kubernetes clusters the kubeconfig names, and adding an EKS cluster to it so the Kubernetes tab and kubectl reach it",
        instructions = """
            # Kubernetes
            - `kube_contexts` says which clusters the kubeconfig names and the AWS profile each EKS one is signed in to as.
            - No kubeconfig, or an EKS cluster missing from it: find the clusters with `cloud_inventory` (service eks) on the
              connections, then `show_kube_add_eks` for each with the profile of the connection that reaches its account, and
              stop. The person clicks; the app runs `aws eks update-kubeconfig`.
            - The Kubernetes tab of Cloud shows the cluster live once it is there.
        """.trimIndent(),
        tools = listOf("kube_contexts", "show_kube_add_eks"),
        trigger = Regex("(?i)\\b(k8s|kubernetes|kubectl|kubeconfig|eks|pods?|namespaces?|nodes?|deployments?|helm)\\b"),
    )

    /**
     * The only skill whose tools list repeats tools of other skills: cloud_connections from access
     * and cloud_inventory from resources. Making a board needs connection ids and resource names
     * first. Each panel reads one connection and one region, so the same queues in a dev and a
     * prod account become two panels named apart. The trigger matches "dashboard", and "make a
     * dashboard of costs" fires both this and usage through "costs".
     */
    val boards = SessionSkill(
        id = "boards",
        whenToUse = "the folder's boards: pages of panels from any of its connections, regions and clouds side by side over one window, made, changed and read",
        instructions = """
            # Boards
            - A board is kept with the folder in Cloud → Boards. Its panels may read with different connections (a dev and a prod
              account, a Google Cloud project beside an AWS account), regions and clouds; each panel reads one connection and region.
            - To make one: `cloud_connections` for the connection ids, `cloud_inventory` on each for the resources' names, then
              `make_cloud_board` with every panel at once. For a kind of resource (queues, databases, load balancers, APIs,
              functions) give a template ({connection, service, resources}): its usual signals, traffic first. A spec only for
              what a template lacks: logs, a breakdown, one resource's browse, a raw metric, a note.
            - The same resources in two accounts or two regions are two panels or templates, one per connection and region; name
              them so they tell apart ("orders · prod", "orders · dev").
            - Never ask which account when the person asked for a board of several: use every connection that has what they
              named. Ask only when nothing says which and it matters.
            - "Add …" is `add_cloud_board_panels` to the board they mean (`cloud_boards` lists them); "make it 24 hours" is
              `change_cloud_board`. A panel that could not be added says why: fix it and add it again, or say so.
            - After making or changing a board, `show_cloud_board` once, and say in a sentence what is on it.
            - "How is my board doing?": `cloud_board_read`, and answer from its lines and notices.
        """.trimIndent(),
        tools = listOf("cloud_connections", "cloud_inventory", "cloud_boards", "cloud_board_read",
            "make_cloud_board", "add_cloud_board_panels", "change_cloud_board_panel",
            "remove_cloud_board_panel", "change_cloud_board", "show_cloud_board"),
        trigger = Regex("(?i)\\b(boards?|dashboards?|panels?|pin(ned)?|side by side|together|watch)\\b"),
    )

    /**
     * Works only on data a pull has already stored. Its instructions end with
     * show_cloud_usage_pull and a stop when data is missing, stale or too short: under a week, or
     * under 30 days for a monthly job. Queries go through cloud_usage_sql one SELECT at a time,
     * and the text spells out the joins: findings.resource is resources.id, and usage.resource is
     * resources.name. For "idle over the last 14 days" the query filters day >= date('now', '-14
     * days'). Fewer than 14 days of rows means the pulls do not reach back that far. rightsiz\w*
     * catches "rightsize" and "rightsizing".
     */
    val usage = SessionSkill(
        id = "usage",
        whenToUse = "what the accounts cost and which resources look unused, from the data Cloud → Cost pulled into a local database, queried in SQL",
        instructions = """
            # Cost and what to cut
            - Start with `cloud_usage`: what was pulled, when, the bill and the findings. Nothing pulled, a pull older than the question
              allows, or a window too short to judge (the rules need a week; a monthly job needs 30 days or more): propose a pull with
              `show_cloud_usage_pull` and stop. Never pull or read the bill another way: a pull costs money and is their click.
            - No findings is an answer too: every resource whose usage was read did some work in the window. Say what was judged
              (which services, how many days), what the rules cannot see (services whose usage is not read, the bill's biggest
              services), and look there with `cloud_usage_sql`: the costliest services against their resources, sizes far above
              their peak. A longer window can change a verdict; propose one when the pull is short.
            - Any other question of the pulled data ("which RDS instances had under 5 connections all week", "what grew against last
              month", "the biggest caches by node type"): `cloud_usage_sql`, one SELECT at a time. `findings.resource` is
              `resources.id`. `usage.resource` is `resources.name` (an EC2 instance's is its id; a load balancer's the tail of
              its id after `:loadbalancer/`). Sizes are in `resources.details` (`json_extract(details, '$.nodeType')`).
            - The findings are judged by fixed rules from the numbers; explain and order them, never invent one. To recommend a cut,
              give the evidence in numbers, what the resource is (node type, class, engine), and what to check first (a cache that
              holds sessions, a database only a monthly job opens, a replica). Say low confidence where the rule says so.
            - Money is in the bill's currency, unblended; per-resource cost is not pulled yet, so rank by the service's cost and size.
            - How a kind of resource did over the window (RDS, Redis, SQS, Lambda, load balancers, DynamoDB, EC2): the hourly views
              `rds_metrics`, `cache_metrics`, `sqs_metrics`, `lambda_metrics`, `lb_metrics`, `dynamodb_metrics`, `ec2_metrics`, a
              column per signal, with `at`, `hour` and `day`. A window is `hour >= datetime('now', '-7 days')`; say which window an
              answer covers, and that the data is as of the last pull.
            - "Most under-used / idle / what can I downsize over the last N days": one query over `utilization`, grouped by
              resource over `day >= date('now', '-N days')`: average and peak CPU, peak memory, summed activity, and how many days
              it has (fewer than N: the pulls do not reach back that far; say so). Least used first: no activity at all, then
              the lowest peak CPU. Name each by kind and name (RDS orders-db, ElastiCache sessions-001, ECS service shop/api),
              with its size from `resources.details` (class, node type) and what its kind cost over the window from `costs`.
            - "Make a dashboard of …": check each read with `cloud_usage_sql`, then `make_usage_dashboard` with every card at once
              (a line per resource over hours: kind line, x hour, y the measure, series the resource column). Say where it is.
            - Short: the few that matter first, in a sentence each; offer the SQL that found them when it helps.
        """.trimIndent(),
        tools = listOf("cloud_usage", "cloud_usage_sql", "make_usage_dashboard", "show_cloud_usage_pull"),
        trigger = Regex("(?i)\\b(cost|costs|bill|billing|spend|spent|spending|invoice|budget|forecast|price|pricing|expensive|cheap|idle|unused|not used|underused|under-?utili[sz]ed|utili[sz]ation|waste|wasted|cut|save|saving|savings|rightsiz\\w*|downsiz\\w*|zombie|orphan\\w*|pulled|local (data|database|tables?))\\b"),
    )

    /**
     * Kotlin runs an object's property initializers top to bottom, so this list must stay below
     * all seven skills it names; placed above them, it would hold nulls. It is the only way the
     * three private skills are exposed.
     */
    val skills = listOf(setup, access, resources, observe, kubernetes, boards, usage)
}
