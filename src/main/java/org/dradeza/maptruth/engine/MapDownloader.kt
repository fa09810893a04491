package org.dradeza.maptruth.engine
