/*
 * Checks that each launcher opens on its first screen: the workspace's business login and the
 * customer app's home categories.
 */
package kr.dalsavel.app

import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun eachLauncherShowsItsFirstScreen() {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        see("업체 계정으로 로그인하세요.")
        screen = Robolectric.buildActivity(CustomerActivity::class.java).setup().get()
        see("어떤 청소가 필요하세요?")
        see("에어컨 청소")
    }
}
