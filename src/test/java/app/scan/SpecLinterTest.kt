/*
 * Checks SpecLinter on Playwright specs: lint returns problems that each carry a rule, a line and
 * a message, and extractSteps lists the test.step blocks. The cases are a clean spec, a spec
 * breaking many rules, syntax errors, a step outside the single test, a second test, and a
 * comparison of expect checks with the spec that ran before.
 */
package app.scan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpecLinterTest {
    /**
     * The clean spec has 10 lines and passes lint; other tests append to it or edit it.
     */
    private val clean = """
        import { test, expect } from '@playwright/test';

        test('adds a client', async ({ page }) => {
          await test.step('Open Clients', async () => {
            await page.goto('/clients');
          });
          await test.step('Check the list', async () => {
            await expect(page.getByRole('heading', { name: 'Clients' })).toBeVisible();
          });
        });
    """.trimIndent()

    @Test
    fun `lint passes a clean spec and names each broken rule on its line`() {
        assertEquals(emptyList<Any>(), SpecLinter.lint(clean))
        val broken = """
            import { test, expect } from '@playwright/test';
            import x from 'lodash';

            test.only('saves', async ({ page }) => {
              await page.goto('http://localhost:3000/clients');
              await test.step('Open', async () => {
                await page.waitForTimeout(1000);
                await page.locator('#save').click();
                await page.evaluate(() => document.querySelector('button').click());
              });
              await test.step('Open', async () => {
                await page.getByRole('button').click();
              });
            });
        """.trimIndent()
        assertEquals(
            listOf(
                "imports" to 2, "expect" to 4, "one-test" to 4, "absolute-url" to 5, "steps" to 5,
                "no-sleep" to 7, "locators" to 8, "no-evaluate-actions" to 9, "steps" to 11,
            ),
            SpecLinter.lint(broken).map { it.rule to it.line },
        )
    }

    @Test
    fun `extractSteps numbers the steps with their titles and lines`() {
        // Step indexes start at 0, and each span runs from the test.step line to its closing line.
        assertEquals(
            listOf("0 Open Clients 4-6", "1 Check the list 7-9"),
            SpecLinter.extractSteps(clean).map { "${it.index} ${it.title} ${it.startLine}-${it.endLine}" },
        )
    }

    @Test
    fun `a spec that does not parse gives one syntax problem quoting the first broken line`() {
        val problems = SpecLinter.lint(clean.replace("page.goto('/clients')", "page.goto('/clients'"))
        assertEquals(listOf("syntax" to 5), problems.map { it.rule to it.line })
        assertTrue(problems.single().message.contains("(`await page.goto('/clients';`)"))
        val wrapped = """
            import { test, expect } from '@playwright/test';

            test('x', async ({ page }) => {
              await test.step('Open', async () => {
                await page.goto('/clients'
              });
            });
        """.trimIndent()
        val whole = SpecLinter.lint(wrapped).single()
        assertEquals("syntax" to 6, whole.rule to whole.line)
        assertTrue(whole.message.contains("(`});`)"))
    }

    @Test
    fun `a step outside the only test is reported, and so is a second test`() {
        val outside = clean + "\ntest.step('Later', async () => { await expect(page).toHaveURL('/'); });"
        assertEquals(listOf("steps" to 11), SpecLinter.lint(outside).map { it.rule to it.line })
        val twoTests = clean + "\ntest('again', async ({ page }) => { await expect(page).toHaveURL('/'); });"
        assertEquals(listOf("one-test" to 11), SpecLinter.lint(twoTests).map { it.rule to it.line })
    }

    @Test
    fun `checks compared with the spec that ran are changed, new or gone`() {
        val ran = """
            import { test, expect } from '@playwright/test';

            test('t', async ({ page }) => {
              await test.step('Open', async () => {
                await page.goto('/a');
                await expect(page).toHaveURL('/a');
              });
              await test.step('Check', async () => {
                await expect(page.getByText('Saved')).toBeVisible();
                await expect(page.getByRole('row')).toHaveCount(3);
              });
            });
        """.trimIndent()
        val now = """
            import { test, expect } from '@playwright/test';

            test('t', async ({ page }) => {
              await test.step('Open', async () => {
                await page.goto('/a');
                await expect( page ).toHaveURL( '/a' );
              });
              await test.step('Intro', async () => {
                await page.reload();
              });
              await test.step('Check', async () => {
                await expect(page.getByText('Done')).toBeVisible();
              });
            });
        """.trimIndent()
        val problems = SpecLinter.lint(now, ran)
        assertEquals(listOf("expect-changed" to 11, "expect-changed" to 12), problems.map { it.rule to it.line })
        assertTrue(problems[0].message.contains("the check `await expect(page.getByRole('row')).toHaveCount(3)` (line 10 of the spec that ran) is gone"))
        assertTrue(problems[1].message.contains("`await expect(page.getByText('Saved')).toBeVisible()` became `await expect(page.getByText('Done')).toBeVisible()`"))

        val withoutOpenCheck = now.replace("    await expect( page ).toHaveURL( '/a' );\n", "")
        assertEquals(listOf(6), SpecLinter.lint(now, withoutOpenCheck).filter { it.message.contains("is new") }.map { it.line })
        // skipExpectChanges turns off the comparison, so nothing is left to report.
        assertEquals(emptyList<Any>(), SpecLinter.lint(now, ran, skipExpectChanges = true))
    }
}
