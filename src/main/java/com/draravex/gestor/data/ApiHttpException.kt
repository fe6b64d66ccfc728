package com.draravex.gestor.data

/** Erro HTTP; `code` guarda o status da resposta. */
class ApiHttpException(val code: Int) : Exception("HTTP $code")
