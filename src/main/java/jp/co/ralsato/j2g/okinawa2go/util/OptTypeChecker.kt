/*
 * Asks the repository for the consent state of a named service in a background coroutine and
 * stores whether the user opted in. The call returns before the check finishes.
 */
package jp.co.ralsato.j2g.okinawa2go.util

import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 許諾状態のチェック
 */
class OptTypeChecker
{
    companion object {
        /**
         * 許諾状態のチェック
         *
         * @param serviceName サービス名称
         */
        fun checkOptType(serviceName: String) {
            GlobalScope.launch {
                val repository = RepositoryLocator.instance.getOptTypeCheckRepository()
                val optTypeEntity = repository.checkOptType(serviceName).await()
                if (optTypeEntity != null) {
                    // Only optType 1 counts as opted in, so 0, 2 or any other value stores false.
                    // A null result leaves the stored state unchanged.
                    val isOptedIn = (optTypeEntity.maasAppId.optType == 1)
                    repository.updateOptState(isOptedIn)
                }
            }
        }
    }
}
