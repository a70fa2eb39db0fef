package com.altatix.ai.agent

/** What running a tool does: reads, reads state kept on this machine, or acts. */
enum class ToolEffect {
    /** Reads only; nothing changes. */
    READ,

    /** Reads what is kept on this machine (boards, the pulled data); nothing changes. */
    STATEFUL_READ,

    /** Changes something the person keeps, or proposes a card the person clicks. */
    ACT,
}
