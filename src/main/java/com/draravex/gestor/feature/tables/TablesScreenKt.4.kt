package com.draravex.gestor.feature.tables
