package com.example.ui.viewmodel

import com.example.data.db.UserEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// A blank email maps to a single null user; otherwise the user is observed from the database
suspend fun FlowCollector<UserEntity?>.emitUserFlowFor(viewModel: AutoSmsViewModel, email: String) =
    emitAll(if (email.isBlank()) flowOf(null) else viewModel.dao.getUserByEmailFlow(email))
