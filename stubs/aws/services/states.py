"""Step Functions (json1.0, signs as states): ListStateMachines."""
from awsstub import listing

SERVICE = "states"
ALIASES = ["sfn"]
PROTOCOL = "json1.0"
TARGET_PREFIX = "AWSStepFunctions"


def list_state_machines(req):
    rows, nxt = listing(req, "stateMachines", "nextToken", "maxResults", default=100, times=("creationDate",))
    return {"stateMachines": rows, "nextToken": nxt}


OPERATIONS = {"ListStateMachines": list_state_machines}
