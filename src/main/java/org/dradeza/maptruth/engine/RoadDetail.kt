/*
 * Road detail levels, each with a label shown in progress messages.
 */
package org.dradeza.maptruth.engine

enum class RoadDetail(val label: String) {
  FULL("full streets"),
  REGION("region streets"),
  HIGHWAYS("highways+arterials")
}
