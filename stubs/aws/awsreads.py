"""Shared parts of the read services of the AWS stand-in (services/*.py): the call context a service's
operations are written against, list parameters in each wire shape, EC2-style filters, and times."""
import datetime
import time

from awsstub import DATA, AwsError, account, page


class Call:
    """One call as an operation sees it: its parameters (p), region, account, the moment it is answered (now)."""

    def __init__(self, req):
        self.p, self.region, self.req = req.params, req.region, req
        self.account = account().get("account", "")
        self.now = time.time()

    def data(self, name):
        return DATA.get(name, {})

    def error(self, status, code, message):
        return AwsError(code, message, status)


def operations(scope, *names):
    """OPERATIONS of a module (its globals() as [scope]) whose operations are functions of (p, call)."""
    return {name: (lambda f: lambda req: f(req.params, Call(req)))(scope[name]) for name in names}


def lst(value):
    """A list parameter in any wire shape: JSON list, query {"member": [...]} / {"Filter": [...]}, or one value."""
    if value is None or value == "":
        return []
    if isinstance(value, dict) and len(value) == 1 and isinstance(next(iter(value.values())), list):
        return next(iter(value.values()))
    return value if isinstance(value, list) else [value]


def cap(asked, own):
    """The page size: what the request asked, at most the data's own cap."""
    sizes = [int(s) for s in (asked, own) if s not in (None, "", 0)]
    return min(sizes) if sizes else None


def get_path(item, path):
    """Values at a dotted path, lists walked (Attachments.InstanceId), as strings."""
    values = [item]
    for part in path.split("."):
        nxt = []
        for v in values:
            for x in (v if isinstance(v, list) else [v]):
                if isinstance(x, dict) and part in x:
                    nxt.append(x[part])
        values = [x for v in nxt for x in (v if isinstance(v, list) else [v])]
    return [str(v).lower() if isinstance(v, bool) else str(v) for v in values]


def matches(item, filters, fields):
    """EC2/RDS filters [{Name, Values}]: each must match one of its values; tag:K matches the tag K. KeyError: unknown."""
    for f in filters:
        name = f.get("Name")
        wanted = {str(v) for v in lst(f.get("Values", f.get("Value")))}
        if name.startswith("tag:"):
            have = [t.get("Value") for t in item.get("Tags") or [] if t.get("Key") == name[4:]]
        elif name in fields:
            have = get_path(item, fields[name])
        else:
            raise KeyError(name)
        if not set(have) & wanted:
            return False
    return True


def epoch(value):
    """Seconds since the epoch of an ISO-8601 string or a number (milliseconds above 1e11)."""
    if value is None or value == "":
        return None
    try:
        number = float(value)
        return number / 1000.0 if number > 1e11 else number
    except (TypeError, ValueError):
        dt = datetime.datetime.fromisoformat(str(value).replace("Z", "+00:00"))
        return (dt if dt.tzinfo else dt.replace(tzinfo=datetime.timezone.utc)).timestamp()


def iso(seconds):
    """ISO-8601 UTC of epoch seconds."""
    return datetime.datetime.fromtimestamp(seconds, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def strip(item, *keys):
    """A copy of [item] without [keys] (the data's own fields, such as values or ago)."""
    return {k: v for k, v in item.items() if k not in keys}


__all__ = ["Call", "operations", "lst", "cap", "matches", "epoch", "iso", "strip", "page"]
