/*
 * Four key kinds for a storyboard curtain: both arrows, escape, OTHER.
 */
package me.quanebex.colorprism2.feature.chat

enum class StoryboardCurtainKey {
    ARROW_DOWN,
    ARROW_UP,
    ESCAPE,
    OTHER,
}
