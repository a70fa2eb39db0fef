#!/usr/bin/env python3
"""Stand-in for Google Cloud's and Azure's REST APIs (stdlib only, 127.0.0.1).

Calls arrive as <CLOUD_REST_URL>/<host>/<path>?<query> (CloudEnvironment.rest). It answers, from the data files
in stubs/rest/data/ (google.json, azure.json), the calls the program and the gcloud/az stand-ins make:
- oauth2.googleapis.com: POST /token (refresh_token, jwt-bearer, and the browser consent of `gcloud auth login`),
  GET /tokeninfo;
- cloudresourcemanager.googleapis.com: GET /v1/projects[/{p}];
- the Google list APIs (compute, run, cloudfunctions, container, storage, sqladmin, firestore, redis, pubsub,
  bigquery, logging logs, monitoring alertPolicies) and single resources by name;
- monitoring.googleapis.com: GET /v3/projects/{p}/timeSeries; logging.googleapis.com: POST /v2/entries:list;
- login.microsoftonline.com: POST /{tenant}/oauth2/v2.0/token (client_credentials, refresh_token, and the browser
  consent of `az login`);
- management.azure.com: GET /subscriptions[/{s}], resource groups, provider lists, /resources?$filter=,
  single resources, {resource}/providers/Microsoft.Insights/metrics.
Access tokens it issues carry who they were issued to; each call is allowed by the data's members and role
assignments. Usage: server.py [--port N] (0 or absent: a free port); it prints the port on its first line.
"""
import base64
import json
import os
import re
import sys
import time
import urllib.parse
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
GOOGLE = json.load(open(os.path.join(DATA, "google.json")))
AZURE = json.load(open(os.path.join(DATA, "azure.json")))
ARM = "https://management.azure.com"


class Refusal(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


def b64(raw):
    return base64.urlsafe_b64encode(raw).decode().rstrip("=")


def unb64(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def iso(seconds):
    return datetime.fromtimestamp(seconds, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_time(text):
    return datetime.fromisoformat(text.replace("Z", "+00:00")).timestamp()


def page(items, size, token):
    """One page of items from offset token; the next token, or None."""
    start = int(token or 0)
    end = len(items) if size is None else start + size
    return items[start:end], (str(end) if end < len(items) else None)


# ---------------------------------------------------------------- Google

def google_error(status, message, reason):
    return Refusal(status, {"error": {"code": status, "message": message, "status": reason}})


def google_token(subject, scope):
    claims = {"sub": subject, "scope": scope, "exp": int(time.time()) + 3600}
    return {"access_token": "ya29.stub." + b64(json.dumps(claims).encode()), "expires_in": 3599,
            "scope": scope, "token_type": "Bearer"}


def google_caller(headers):
    auth = headers.get("Authorization", "")
    try:
        claims = json.loads(unb64(auth.split("ya29.stub.", 1)[1]))
    except (IndexError, ValueError):
        raise google_error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED")
    if claims["exp"] < time.time():
        raise google_error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED")
    return claims["sub"]


def google_account(email):
    return next((a for a in GOOGLE["accounts"] if a["email"] == email), None)


def google_token_endpoint(form):
    grant = form.get("grant_type")
    if grant == "authorization_code":  # the browser consent of `gcloud auth login`
        email = form.get("code", "").removeprefix("consent:")
        if not google_account(email):
            raise Refusal(400, {"error": "invalid_grant", "error_description": "Bad Request"})
        return {**google_token(email, form.get("scope", GOOGLE["userScopes"])),
                "refresh_token": "1//stub." + b64(email.encode())}
    if grant == "refresh_token":
        try:
            email = unb64(form.get("refresh_token", "").split("1//stub.", 1)[1]).decode()
        except (IndexError, ValueError):
            email = None
        account = google_account(email)
        if not account or account.get("revoked"):
            raise Refusal(400, {"error": "invalid_grant", "error_description": "Token has been expired or revoked."})
        return google_token(email, form.get("scope") or GOOGLE["userScopes"])
    if grant == "urn:ietf:params:oauth:grant-type:jwt-bearer":
        try:
            head, body = (json.loads(unb64(p)) for p in form["assertion"].split(".")[:2])
        except (KeyError, ValueError):
            raise Refusal(400, {"error": "invalid_grant", "error_description": "Invalid JWT."})
        key = next((k for k in GOOGLE["serviceAccounts"] if k["client_email"] == body.get("iss")), None)
        if not key or key["private_key_id"] != head.get("kid"):
            raise Refusal(400, {"error": "invalid_grant", "error_description": "Invalid JWT Signature."})
        return google_token(body["iss"], body.get("scope", ""))
    raise Refusal(400, {"error": "unsupported_grant_type", "error_description": "Invalid grant_type: %s" % grant})


def google_project(project_id, caller, api):
    """The project, after checking that the caller may read it and that the API is on."""
    project = next((p for p in GOOGLE["projects"] if p["projectId"] == project_id), None)
    role = project and project["members"].get(caller)
    if not role:
        raise google_error(403, "The caller does not have permission", "PERMISSION_DENIED")
    if api not in project["apis"]:
        raise Refusal(403, {"error": {
            "code": 403, "status": "PERMISSION_DENIED",
            "message": "%s API has not been used in project %s before or it is disabled. Enable it by visiting "
                       "https://console.developers.google.com/apis/api/%s/overview?project=%s then retry."
                       % (api, project["projectNumber"], api, project["projectNumber"]),
            "details": [{"@type": "type.googleapis.com/google.rpc.ErrorInfo", "reason": "SERVICE_DISABLED"}]}})
    if api not in GOOGLE["roles"][role] and "*" not in GOOGLE["roles"][role]:
        raise google_error(403, "Permission denied on resource project %s (or it may not exist)." % project_id,
                           "PERMISSION_DENIED")
    return project


# host, path pattern, collection in the data, answer key, paging parameter
GOOGLE_LISTS = [
    ("compute.googleapis.com", r"/compute/v1/projects/(?P<p>[^/]+)/global/networks", "networks", "items", "maxResults"),
    ("run.googleapis.com", r"/v2/projects/(?P<p>[^/]+)/locations/(?P<l>[^/]+)/services", "services", "services", "pageSize"),
    ("cloudfunctions.googleapis.com", r"/v2/projects/(?P<p>[^/]+)/locations/(?P<l>[^/]+)/functions", "functions", "functions", "pageSize"),
    ("container.googleapis.com", r"/v1/projects/(?P<p>[^/]+)/locations/(?P<l>[^/]+)/clusters", "clusters", "clusters", None),
    ("storage.googleapis.com", r"/storage/v1/b", "buckets", "items", "maxResults"),
    ("sqladmin.googleapis.com", r"/v1/projects/(?P<p>[^/]+)/instances", "instances", "items", "maxResults"),
    ("firestore.googleapis.com", r"/v1/projects/(?P<p>[^/]+)/databases", "databases", "databases", None),
    ("redis.googleapis.com", r"/v1/projects/(?P<p>[^/]+)/locations/(?P<l>[^/]+)/instances", "instances", "instances", "pageSize"),
    ("pubsub.googleapis.com", r"/v1/projects/(?P<p>[^/]+)/topics", "topics", "topics", "pageSize"),
    ("bigquery.googleapis.com", r"/bigquery/v2/projects/(?P<p>[^/]+)/datasets", "datasets", "datasets", "maxResults"),
    ("logging.googleapis.com", r"/v2/projects/(?P<p>[^/]+)/logs", "logs", "logNames", "pageSize"),
    ("monitoring.googleapis.com", r"/v3/projects/(?P<p>[^/]+)/alertPolicies", "alertPolicies", "alertPolicies", "pageSize"),
]


def location_of(item):
    if not isinstance(item, dict):
        return ""
    found = re.search(r"/locations/([^/]+)/", item.get("name", ""))
    return found.group(1) if found else item.get("location") or item.get("region") or ""


def google_get(host, path, query, caller):
    api = host.split(".")[0]
    if host == "oauth2.googleapis.com" and path == "/tokeninfo":
        try:
            claims = json.loads(unb64(query.get("access_token", "").split("ya29.stub.", 1)[1]))
        except (IndexError, ValueError):
            claims = None
        if not claims or claims["exp"] < time.time():
            raise Refusal(400, {"error": "invalid_token", "error_description": "Invalid Value"})
        info = {"azp": "stub", "scope": claims["scope"], "expires_in": str(int(claims["exp"] - time.time()))}
        if "userinfo.email" in claims["scope"]:
            info.update(email=claims["sub"], email_verified="true")
        return info
    if host == "cloudresourcemanager.googleapis.com":
        if path == "/v1/projects":
            mine = [p for p in GOOGLE["projects"] if caller in p["members"]]
            items, nxt = page([strip(p) for p in mine], int(query.get("pageSize", 500)), query.get("pageToken"))
            return {"projects": items, **({"nextPageToken": nxt} if nxt else {})}
        found = re.fullmatch(r"/v1/projects/([^/]+)", path)
        if found:
            return strip(google_project(found.group(1), caller, "cloudresourcemanager"))
    if path.endswith("/timeSeries"):
        return time_series(google_project(path.split("/")[3], caller, api), query)
    for list_host, pattern, collection, key, size_param in GOOGLE_LISTS:
        found = re.fullmatch(pattern, path) if host == list_host else None
        if not found:
            continue
        project = google_project(found.groupdict().get("p") or query.get("project", ""), caller, api)
        items = project["resources"].get(api + "/" + collection, [])
        where = found.groupdict().get("l", "-")
        items = [i for i in items if where == "-" or location_of(i) == where]
        size = int(query[size_param]) if size_param and size_param in query else None
        items, nxt = page(items, size, query.get("pageToken"))
        answer = {"kind": "%s#%s" % (api, collection)} if key == "items" else {}
        if items:
            answer[key] = items
        return {**answer, **({"nextPageToken": nxt} if nxt else {})}
    # one resource by its name: /v2/projects/p/locations/l/services/api and the like
    found = re.search(r"/projects/([^/]+)/", path)
    if found:
        project = google_project(found.group(1), caller, api)
        for kind, items in project["resources"].items():
            for item in items:
                if kind.startswith(api + "/") and isinstance(item, dict) and path.endswith("/" + item["name"]):
                    return item
    raise google_error(404, "Requested entity was not found.", "NOT_FOUND")


def strip(project):
    return {k: project[k] for k in ("projectId", "projectNumber", "name", "lifecycleState", "createTime") if k in project}


# Cloud Monitoring filters: metric.type = "x" AND [NOT] metric.labels.k = "v" AND resource.labels.k = "v"
def series_matches(series, filter_text):
    for term in re.split(r"\s+AND\s+", filter_text.strip()):
        negate = term.startswith("NOT ")
        found = re.fullmatch(r'(?:NOT\s+)?([\w.]+)\s*=\s*"([^"]*)"', term.strip())
        if not found:
            raise google_error(400, "Could not parse filter: %s" % term, "INVALID_ARGUMENT")
        field, value = found.groups()
        parts = field.split(".")
        actual = series["metric"]["type"] if field == "metric.type" else series.get(parts[0], {}).get("labels", {}).get(parts[-1])
        if (actual == value) == negate:
            return False
    return True


def time_series(project, query):
    start, end = parse_time(query["interval.startTime"]), parse_time(query["interval.endTime"])
    period = int(query.get("aggregation.alignmentPeriod", "60s").rstrip("s"))
    reducer = query.get("aggregation.crossSeriesReducer")
    group_by = query.get("aggregation.groupByFields")
    chosen = [s for s in project["timeSeries"] if series_matches(s, query.get("filter", ""))]
    times = [t for t in range(int(start // period + 1) * period, int(end) + 1, period) if t <= time.time()]
    shaped = []
    for s in chosen:
        values = s["values"]
        points = {t: values[(t // period) % len(values)] for t in times}
        shaped.append((s, points))
    if reducer and reducer != "REDUCE_NONE":
        groups = {}
        for s, points in shaped:
            field = (group_by or "").split(".")[-1]
            key = s["resource"]["labels"].get(field) or s["metric"].get("labels", {}).get(field)
            groups.setdefault(key, []).append((s, points))
        shaped = []
        for key, members in groups.items():
            pick = sum if reducer == "REDUCE_SUM" else max
            merged = {t: pick(p[t] for _, p in members) for t in times}
            first = members[0][0]
            shaped.append(({"metric": {"type": first["metric"]["type"]}, "valueType": first.get("valueType", "DOUBLE"),
                            "resource": {"type": first["resource"]["type"], "labels": {group_by.split(".")[-1]: key}}}, merged))
    out = []
    for s, points in shaped:
        kind = "int64Value" if s.get("valueType") == "INT64" else "doubleValue"
        out.append({"metric": s["metric"], "resource": s["resource"], "metricKind": "GAUGE",
                    "valueType": s.get("valueType", "DOUBLE"),
                    "points": [{"interval": {"startTime": iso(t - period), "endTime": iso(t)},
                                "value": {kind: str(int(v)) if kind == "int64Value" else v}}
                               for t, v in sorted(points.items(), reverse=True)]})
    items, nxt = page(out, int(query.get("pageSize", 100000)), query.get("pageToken"))
    answer = {"timeSeries": items} if items else {}
    return {**answer, **({"nextPageToken": nxt} if nxt else {}), "unit": ""}


# Cloud Logging filters: terms joined by AND, parentheses holding OR, NOT, field op "value", bare "text"
SEVERITIES = ["DEFAULT", "DEBUG", "INFO", "NOTICE", "WARNING", "ERROR", "CRITICAL", "ALERT", "EMERGENCY"]


def split_top(text, word):
    parts, depth, quoted, last, i = [], 0, False, 0, 0
    while i < len(text):
        c = text[i]
        if c == '"':
            quoted = not quoted
        elif not quoted and c == "(":
            depth += 1
        elif not quoted and c == ")":
            depth -= 1
        elif not quoted and depth == 0 and text.startswith(" %s " % word, i):
            parts.append(text[last:i])
            last = i = i + len(word) + 2
            continue
        i += 1
    return parts + [text[last:]]


def log_field(entry, field):
    value = entry
    for part in field.split("."):
        value = value.get(part) if isinstance(value, dict) else None
    return value


def log_matches(entry, text):
    text = text.strip()
    ors = split_top(text, "OR")
    if len(ors) > 1:
        return any(log_matches(entry, t) for t in ors)
    ands = split_top(text, "AND")
    if len(ands) > 1:
        return all(log_matches(entry, t) for t in ands)
    if text.startswith("NOT "):
        return not log_matches(entry, text[4:])
    if text.startswith("(") and text.endswith(")"):
        return log_matches(entry, text[1:-1])
    found = re.fullmatch(r'([\w.]+)\s*(>=|<=|!=|=|>|<|:)\s*"?([^"]*)"?', text)
    if not found:
        if text.startswith('"'):
            return text.strip('"').lower() in json.dumps(entry).lower()
        raise google_error(400, "Unparseable filter: %s" % text, "INVALID_ARGUMENT")
    field, op, wanted = found.groups()
    actual = log_field(entry, field)
    if actual is None:
        return op == "!="
    if op == ":":  # a log name matches as written or URL-encoded
        return wanted.lower() in str(actual).lower() or wanted.lower() in urllib.parse.unquote(str(actual)).lower()
    if field == "severity":
        actual, wanted = SEVERITIES.index(actual), SEVERITIES.index(wanted.upper())
    elif field == "timestamp":
        actual, wanted = parse_time(actual), parse_time(wanted)
    return {"=": actual == wanted, "!=": actual != wanted, ">=": actual >= wanted, "<=": actual <= wanted,
            ">": actual > wanted, "<": actual < wanted}[op]


def entries_list(body, caller):
    names = body.get("resourceNames", [])
    entries = []
    for name in names:
        project = google_project(name.removeprefix("projects/"), caller, "logging")
        now = time.time()
        for entry in project["logEntries"]:
            entry = dict(entry, timestamp=iso(now - entry["secondsAgo"]), logName="projects/%s/logs/%s" % (
                project["projectId"], urllib.parse.quote(entry["log"], safe="")))
            entries.append({k: v for k, v in entry.items() if k not in ("secondsAgo", "log")})
    entries = [e for e in entries if log_matches(e, body.get("filter", "") or "timestamp>=\"1970-01-01T00:00:00Z\"")]
    entries.sort(key=lambda e: e["timestamp"], reverse=body.get("orderBy", "").endswith("desc"))
    items, nxt = page(entries, int(body.get("pageSize", 50)), body.get("pageToken"))
    return {"entries": items, **({"nextPageToken": nxt} if nxt else {})}


# ---------------------------------------------------------------- Azure

def arm_error(status, code, message):
    return Refusal(status, {"error": {"code": code, "message": message}})


def azure_token(claims, scope):
    audience = next((s for s in scope.split() if s.endswith(".default")), scope).removesuffix(".default").rstrip("/")
    now = int(time.time())
    payload = {"aud": audience, "iss": "https://sts.windows.net/%s/" % claims["tid"], "iat": now, "exp": now + 3600, **claims}
    jwt = ".".join(b64(json.dumps(part).encode()) for part in ({"typ": "JWT", "alg": "RS256"}, payload)) + "." + b64(b"stub")
    return {"token_type": "Bearer", "expires_in": 3599, "ext_expires_in": 3599, "access_token": jwt}


def azure_token_endpoint(tenant, form):
    grant = form.get("grant_type")
    if grant == "authorization_code":  # the browser sign-in of `az login`: organizations means the user's home tenant
        name = form.get("code", "").removeprefix("consent:")
        user = next((u for u in AZURE["users"] if u["name"] == name), None)
        tenant = user["tenants"][0] if user and tenant in ("organizations", "common") else tenant
    if tenant not in AZURE["tenants"]:
        raise Refusal(400, {"error": "invalid_request", "error_description":
                            "AADSTS90002: Tenant '%s' not found. Check to make sure you have the correct tenant ID." % tenant})
    if grant == "client_credentials":
        sp = next((s for s in AZURE["servicePrincipals"] if s["appId"] == form.get("client_id") and s["tenantId"] == tenant), None)
        if not sp:
            raise Refusal(400, {"error": "unauthorized_client", "error_description":
                                "AADSTS700016: Application with identifier '%s' was not found in the directory." % form.get("client_id")})
        if sp["secret"] != form.get("client_secret"):
            raise Refusal(401, {"error": "invalid_client", "error_description":
                                "AADSTS7000215: Invalid client secret provided."})
        return azure_token({"tid": tenant, "appid": sp["appId"], "oid": sp["objectId"]}, form.get("scope", ""))
    if grant in ("authorization_code", "refresh_token"):
        try:
            name = form["code"].removeprefix("consent:") if grant == "authorization_code" else unb64(form["refresh_token"].split(".", 1)[1]).decode()
        except (KeyError, IndexError, ValueError):
            name = None
        user = next((u for u in AZURE["users"] if u["name"] == name and tenant in u["tenants"]), None)
        if not user:
            raise Refusal(400, {"error": "invalid_grant", "error_description":
                                "AADSTS50020: User account '%s' does not exist in tenant '%s'." % (name, tenant)})
        answer = azure_token({"tid": tenant, "upn": name, "oid": user["objectId"]}, form.get("scope", ""))
        return {**answer, "refresh_token": "stubrt." + b64(name.encode())}
    raise Refusal(400, {"error": "unsupported_grant_type", "error_description": "AADSTS70003: unsupported grant %s" % grant})


def azure_caller(headers):
    try:
        claims = json.loads(unb64(headers.get("Authorization", "").removeprefix("Bearer ").split(".")[1]))
    except (IndexError, ValueError):
        raise arm_error(401, "InvalidAuthenticationToken", "The access token is invalid.")
    if claims["exp"] < time.time():
        raise arm_error(401, "ExpiredAuthenticationToken", "The access token expiry UTC time is earlier than current UTC time.")
    if claims.get("aud") != ARM:
        raise arm_error(401, "InvalidAuthenticationTokenAudience", "The access token has been obtained for wrong audience or resource.")
    return claims


def subscription_for(caller, sid):
    sub = next((s for s in AZURE["subscriptions"] if s["subscriptionId"] == sid), None)
    who = caller.get("upn") or caller.get("appid")
    if not sub or who not in sub["roleAssignments"]:
        raise arm_error(404, "SubscriptionNotFound", "The subscription '%s' could not be found." % sid)
    if sub["tenantId"] != caller["tid"]:
        raise arm_error(401, "InvalidAuthenticationTokenTenant",
                        "The access token is from the wrong issuer. It must match the tenant associated with this subscription.")
    return sub


def arm_readable(caller, sub, resource_type):
    namespace = resource_type.split("/")[0]
    if namespace.lower() in (n.lower() for n in sub.get("unregisteredProviders", [])):
        raise arm_error(409, "MissingSubscriptionRegistration",
                        "The subscription is not registered to use namespace '%s'." % namespace)
    role = sub["roleAssignments"][caller.get("upn") or caller.get("appid")]
    allowed = AZURE["roles"][role]
    if "*" not in allowed and not any(resource_type.lower().startswith(a.lower()) for a in allowed):
        raise arm_error(403, "AuthorizationFailed",
                        "The client '%s' with object id '%s' does not have authorization to perform action '%s/read' "
                        "over scope '/subscriptions/%s' or the scope is invalid."
                        % (caller.get("upn") or caller.get("appid"), caller["oid"], resource_type, sub["subscriptionId"]))


def arm_page(items, path, query):
    size = int(query["$top"]) if "$top" in query else None
    items, nxt = page(items, size, query.get("$skiptoken"))
    answer = {"value": items}
    if nxt:
        rest = {k: v for k, v in query.items() if k != "$skiptoken"}
        answer["nextLink"] = ARM + path + "?" + urllib.parse.urlencode({**rest, "$skiptoken": nxt}, quote_via=urllib.parse.quote)
    return answer


def arm_get(path, query, caller):
    if "api-version" not in query:
        raise arm_error(400, "MissingApiVersionParameter", "The api-version query parameter (?api-version=) is required for all requests.")
    who = caller.get("upn") or caller.get("appid")
    if path.rstrip("/") == "/subscriptions":
        mine = [sub_view(s) for s in AZURE["subscriptions"] if who in s["roleAssignments"] and s["tenantId"] == caller["tid"]]
        return arm_page(mine, path, query)
    found = re.fullmatch(r"/subscriptions/([^/]+)(/.*)?", path, re.I)
    if not found:
        raise arm_error(404, "InvalidResourceNamespace", "The resource namespace is invalid.")
    sub = subscription_for(caller, found.group(1))
    rest = (found.group(2) or "").rstrip("/")
    resources = [r for r in AZURE["resources"] if r["id"].lower().startswith("/subscriptions/%s/" % sub["subscriptionId"].lower())]
    if rest == "":
        return sub_view(sub)
    if rest.lower() == "/resourcegroups":
        arm_readable(caller, sub, "Microsoft.Resources/resourceGroups")
        return arm_page(sub["resourceGroups"], path, query)
    if rest.lower() == "/resources":
        arm_readable(caller, sub, "Microsoft.Resources/resources")
        wanted = re.fullmatch(r"\s*resourceType eq '([^']+)'\s*", query.get("$filter", "resourceType eq '*'"))
        if not wanted:
            raise arm_error(400, "InvalidFilterInQueryString", "Invalid $filter '%s' specified in the query string." % query["$filter"])
        chosen = [r for r in resources if wanted.group(1) in ("*", r["type"]) or r["type"].lower() == wanted.group(1).lower()]
        return arm_page(chosen, path, query)
    metrics = re.fullmatch(r"(.*)/providers/Microsoft\.Insights/metrics", rest, re.I)
    if metrics:
        return azure_metrics(caller, sub, "/subscriptions/%s%s" % (found.group(1), metrics.group(1)), query)
    listed = re.fullmatch(r"(/resourceGroups/[^/]+)?/providers/([^/]+/[^/]+)", rest, re.I)
    if listed:
        kind = listed.group(2)
        arm_readable(caller, sub, kind)
        group = (listed.group(1) or "").lower()
        chosen = [r for r in resources if r["type"].lower() == kind.lower() and group in r["id"].lower()]
        return arm_page(chosen, path, query)
    item = next((r for r in resources + sub["resourceGroups"] if r["id"].lower() == path.lower()), None)
    if item:
        arm_readable(caller, sub, item.get("type", "Microsoft.Resources/resourceGroups"))
        return item
    raise arm_error(404, "ResourceNotFound", "The Resource '%s' was not found." % path)


def sub_view(sub):
    return {k: sub[k] for k in ("id", "subscriptionId", "tenantId", "displayName", "state", "subscriptionPolicies") if k in sub}


GRAINS = {"PT1M": 60, "PT5M": 300, "PT15M": 900, "PT30M": 1800, "PT1H": 3600, "PT6H": 21600, "PT12H": 43200, "P1D": 86400}


def azure_metrics(caller, sub, resource_id, query):
    resource = next((r for r in AZURE["resources"] if r["id"].lower() == resource_id.lower()), None)
    if not resource:
        raise arm_error(404, "ResourceNotFound", "The Resource '%s' was not found." % resource_id)
    arm_readable(caller, sub, "Microsoft.Insights/metrics")
    known = AZURE["metricDefinitions"].get(resource["type"], {})
    names = [n for n in query.get("metricnames", "").split(",") if n]
    for name in names:
        if name not in known:
            raise arm_error(400, "BadRequest", "Failed to find metric configuration for provider: %s, resource Type: %s, "
                            "metric: %s, Valid metrics: %s" % (resource["type"].split("/")[0], resource["type"].split("/")[1],
                                                                name, ",".join(known)))
    grain = GRAINS.get(query.get("interval", "PT1H"))
    if not grain:
        raise arm_error(400, "BadRequest", "Invalid interval %s" % query.get("interval"))
    start, end = (parse_time(t) for t in query["timespan"].split("/"))
    aggregations = [a.strip().lower() for a in query.get("aggregation", "Average").split(",")]
    times = [t for t in range(int(start // grain) * grain, int(end), grain) if t >= start and t <= time.time()]
    value = []
    for name in names:
        series = AZURE["metrics"].get(resource["id"], {}).get(name)
        data = []
        for t in times:
            point = {"timeStamp": iso(t)}
            if series:
                v = series[(t // grain) % len(series)]
                if v is not None:
                    point.update({a: (1 if a == "count" else v) for a in aggregations})
            data.append(point)
        value.append({"id": "%s/providers/Microsoft.Insights/metrics/%s" % (resource["id"], name), "type": "Microsoft.Insights/metrics",
                      "name": {"value": name, "localizedValue": name}, "unit": known[name],
                      "timeseries": [{"metadatavalues": [], "data": data}], "errorCode": "Success"})
    return {"cost": len(times) * len(names), "timespan": query["timespan"], "interval": query.get("interval"),
            "value": value, "namespace": resource["type"], "resourceregion": resource.get("location")}


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        target = urllib.parse.urlsplit(self.path)
        host, _, path = target.path.lstrip("/").partition("/")
        path = "/" + path
        query = dict(urllib.parse.parse_qsl(target.query, keep_blank_values=True))
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode() if length else ""
        try:
            if host == "oauth2.googleapis.com" and method == "POST" and path == "/token":
                return self.answer(200, google_token_endpoint(dict(urllib.parse.parse_qsl(raw))))
            if host == "login.microsoftonline.com" and method == "POST" and path.endswith("/oauth2/v2.0/token"):
                return self.answer(200, azure_token_endpoint(path.split("/")[1], dict(urllib.parse.parse_qsl(raw))))
            if host == "management.azure.com" and method == "GET":
                return self.answer(200, arm_get(urllib.parse.unquote(path), query, azure_caller(self.headers)))
            if host.endswith(".googleapis.com"):
                caller = None if path == "/tokeninfo" else google_caller(self.headers)
                if method == "POST" and host == "logging.googleapis.com" and path == "/v2/entries:list":
                    return self.answer(200, entries_list(json.loads(raw or "{}"), caller))
                if method == "GET":
                    return self.answer(200, google_get(host, urllib.parse.unquote(path), query, caller))
            self.answer(404, {"error": {"code": 404, "message": "The stand-in has no %s %s/%s" % (method, host, path)}})
        except Refusal as refusal:
            self.answer(refusal.status, refusal.body)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def log_message(self, fmt, *args):
        pass


def main():
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
